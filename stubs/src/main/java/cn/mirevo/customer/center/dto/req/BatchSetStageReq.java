/* Stand-in for the customer centre's request dtos (outside code): a batch of customer stages. */
package cn.mirevo.customer.center.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class BatchSetStageReq {
    private Long bizId;
    private String source;
    private List<CustomerStageReq> list;
}
