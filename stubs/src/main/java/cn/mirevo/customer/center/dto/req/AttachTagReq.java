/* Stand-in for the customer centre's request dtos (outside code): tags one member adds to and removes from a customer. */
package cn.mirevo.customer.center.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class AttachTagReq {
    private Long bizId;
    private String weworkUserNum;
    private String customerNum;
    private String source;
    private List<String> addTagIds;
    private List<String> removeTagIds;
}
