/* Stand-in for the customer centre's request dtos (outside code): a customer's first and second mobile. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

@Data
public class ModMobileReq {
    private Long bizId;
    private String customerNum;
    private String mobile1;
    private String mobile2;
    private String moduleType;
    private String source;
    /** Basic details changed with the mobiles, when given. */
    private String name;
    private Integer gender;
    private String area;
    private String channelId;
    private String description;
    private Boolean delOldMobile;
    private Long userId;
    private String weworkUserNum;
}
