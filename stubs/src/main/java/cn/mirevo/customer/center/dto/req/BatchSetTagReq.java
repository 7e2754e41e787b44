/* Stand-in for the customer centre's request dtos (outside code): a batch of customer tag settings. */
package cn.mirevo.customer.center.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class BatchSetTagReq {
    private Long bizId;
    private String source;
    private List<CustomerTagReq> list;
}
