/* Stand-in for the customer centre's request dtos (outside code): all tags of a customer (no member). */
package cn.mirevo.customer.center.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class SetTagReq {
    private Long bizId;
    private String customerNum;
    private String source;
    private List<String> tagIds;
}
