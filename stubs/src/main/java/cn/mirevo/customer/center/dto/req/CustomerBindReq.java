/* Stand-in for the customer centre's request dtos (outside code): one member-customer binding, in a batch. */
package cn.mirevo.customer.center.dto.req;

import java.util.Date;
import lombok.Data;

@Data
public class CustomerBindReq {
    private Long userId;
    private String customerNum;
    private String weworkUserNum;
    private Integer isDeleted;
    private Date deleteTime;
}
