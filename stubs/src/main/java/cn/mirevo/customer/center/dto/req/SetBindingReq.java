/* Stand-in for the customer centre's request dtos (outside code): one member-customer binding. */
package cn.mirevo.customer.center.dto.req;

import java.util.Date;
import lombok.Data;

@Data
public class SetBindingReq {
    private Long bizId;
    private String customerNum;
    private String source;
    private Long userId;
    private String weworkUserNum;
    private Integer isDeleted;
    private Date deleteTime;

    /** A binding needs the business, the customer and the member it binds. */
    public void validate() {
        if (bizId == null || customerNum == null || customerNum.trim().isEmpty()
                || weworkUserNum == null || weworkUserNum.trim().isEmpty()) {
            throw new IllegalArgumentException("bizId, customerNum and weworkUserNum are required");
        }
    }
}
