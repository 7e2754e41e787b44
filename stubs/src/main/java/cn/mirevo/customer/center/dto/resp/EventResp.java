/* Stand-in for the customer centre's response dtos (outside code): one customer event. */
package cn.mirevo.customer.center.dto.resp;

import cn.mirevo.customer.center.dto.req.event.EventData;
import java.util.Date;
import lombok.Data;

@Data
public class EventResp {
    private String customerNum;
    private String eventType;
    private String source;
    private Date eventTime;
    private EventData eventData;
}
