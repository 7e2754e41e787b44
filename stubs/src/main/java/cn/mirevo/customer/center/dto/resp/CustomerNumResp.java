/* Stand-in for the customer centre's answer dtos (outside code): a customer number with one WeChat identity and its wework contact. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class CustomerNumResp {
    private String customerNum;
    private String appId;
    private String openId;
    private String unionId;
    private String contactId;
}
