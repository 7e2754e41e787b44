/* Stand-in for the customer centre's event dtos (outside code): the member who shared the page. */
package cn.mirevo.customer.center.dto.req.event;

import lombok.Data;

@Data
public class EventSharer {
    private String name;
    private String weworkUserId;
    private Long userId;
    private String weworkUserNum;
}
