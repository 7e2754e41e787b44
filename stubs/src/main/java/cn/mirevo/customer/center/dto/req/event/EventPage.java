/* Stand-in for the customer centre's event dtos (outside code): the page visited. */
package cn.mirevo.customer.center.dto.req.event;

import lombok.Data;

@Data
public class EventPage {
    private String title;
    private String icon;
    private String url;
    private String sourceUrl;
    private String shortUrl;
}
