/* Stand-in for the customer centre's pay-record dtos (outside code): one page of pay records. */
package cn.mirevo.customer.center.dto.resp;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import lombok.Data;

@Data
public class PagePayRecordResp {
    private List<PayRecordListResp> list;
    private PageDto pageDto;
}
