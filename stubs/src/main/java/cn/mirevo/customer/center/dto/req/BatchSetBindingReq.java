/* Stand-in for the customer centre's request dtos (outside code): a batch of member-customer bindings. */
package cn.mirevo.customer.center.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class BatchSetBindingReq {
    private Long bizId;
    private String source;
    private List<CustomerBindReq> list;
}
