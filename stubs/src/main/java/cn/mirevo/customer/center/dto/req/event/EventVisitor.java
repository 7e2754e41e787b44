/* Stand-in for the customer centre's event dtos (outside code): the visitor. */
package cn.mirevo.customer.center.dto.req.event;

import lombok.Data;

@Data
public class EventVisitor {
    private Integer type;
    private String name;
    private String avatar;
    private String appId;
    private String openId;
    private String unionId;
    private String contactId;
    private String country;
    private String province;
    private String city;
    private String ip;
    private String uniqId;
    private String mobile;
}
