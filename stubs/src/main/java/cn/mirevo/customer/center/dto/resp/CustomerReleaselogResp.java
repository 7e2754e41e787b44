/* Stand-in for the customer centre's response dtos (outside code): a member's release of a customer to the pool. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import lombok.Data;

@Data
public class CustomerReleaselogResp {
    private String weworkUserNum;
    private Long userId;
    private Date releaseTime;
}
