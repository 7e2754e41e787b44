/* Stand-in for the customer centre's request dtos (outside code): one customer's tags from one member, in a batch. */
package cn.mirevo.customer.center.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class CustomerTagReq {
    private String customerNum;
    private String weworkUserNum;
    private List<String> tagIds;
}
