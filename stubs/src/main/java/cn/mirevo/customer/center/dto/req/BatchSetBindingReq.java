/* Stand-in for the customer centre's request dtos (outside code): a batch of member-customer bindings. */
package cn.mirevo.customer.center.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class BatchSetBindingReq {
    private Long bizId;
    private String source;
    private List<CustomerBindReq> list;

    /** A batch needs the business and entries that each name their customer. */
    public void validate() {
        if (bizId == null || list == null || list.isEmpty()
                || list.stream().anyMatch(b -> b.getCustomerNum() == null || b.getCustomerNum().trim().isEmpty())) {
            throw new IllegalArgumentException("bizId and a customerNum for every binding are required");
        }
    }
}
