/* Stand-in for the customer centre's request dtos (outside code): the ids a customer number is looked up by. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

@Data
public class CustomerNumReq {
    private String appId;
    private String openId;
    private String unionId;
    private String contactId;
}
