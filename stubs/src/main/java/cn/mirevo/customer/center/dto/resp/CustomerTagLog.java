/* Stand-in for the customer centre's response dtos (outside code): a page of tag changes. */
package cn.mirevo.customer.center.dto.resp;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import lombok.Data;

@Data
public class CustomerTagLog {
    private PageDto pageDto;
    private List<CustomerTagLogResp> respList;
}
