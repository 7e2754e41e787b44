/* Stand-in for the customer centre's event dtos (outside code): the module (plan, radar, form, live...) an event came from. */
package cn.mirevo.customer.center.dto.req.event;

import lombok.Data;

@Data
public class EventModule {
    private String type;
    private String num;
    private String name;
    private String planType;
    private Long channelId;
    private Long meetingId;
    private Integer meetingType;
    private String productId;
    private String productName;
}
