/* Stand-in for the customer centre's request dtos (outside code): all tags one member has set on a customer. */
package cn.mirevo.customer.center.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class AttachAllTag {
    private Long bizId;
    private String weworkUserNum;
    private String customerNum;
    private String source;
    private List<String> allTagIds;
}
