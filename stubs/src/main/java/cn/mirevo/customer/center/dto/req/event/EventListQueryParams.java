/* Stand-in for the customer centre's event dtos (outside code): one event type and the modules it may come from. */
package cn.mirevo.customer.center.dto.req.event;

import java.util.List;
import lombok.Data;

@Data
public class EventListQueryParams {
    private String eventType;
    private List<String> moduleTypes;
}
