/* Stand-in for the customer centre's request dtos (outside code): one customer event (visit, added mobile, live...). */
package cn.mirevo.customer.center.dto.req;

import java.util.Date;
import cn.mirevo.customer.center.dto.req.event.EventData;
import lombok.Data;

@Data
public class CustomerEventReq {
    private Long bizId;
    private String customerNum;
    private String eventType;
    private String source;
    private Date eventTime;
    private EventData eventData;
    private String productLineId;
    private Long userId;
    private String weworkUserNum;
}
