/* Stand-in for the customer centre's request dtos (outside code): one customer's records, a page at a time. */
package cn.mirevo.customer.center.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import lombok.Data;

@Data
public class CustomerInfoPageReq {
    private Long bizId;
    private String customerNum;
    /** The main business sees the records of its businesses, less the excluded ones. */
    private Boolean isSystemAdmin;
    private List<Long> excludeBizIds;
    private PageDto pageDto;
}
