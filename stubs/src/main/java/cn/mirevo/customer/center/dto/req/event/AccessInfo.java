/* Stand-in for the customer centre's event dtos (outside code): when and how long a page was visited. */
package cn.mirevo.customer.center.dto.req.event;

import java.util.Date;
import lombok.Data;

@Data
public class AccessInfo {
    private Date visitBeginTime;
    private Date visitEndTime;
    private Long stayTime;
    private Integer finishPercent;
}
