/* Stand-in for the customer centre's response dto (outside code): a customer's details. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class CustomerDetailResp {
    private String customerNum;
    private String name;
    private String avatar;
    private String mobile1;
    private String mobile2;
    private Integer gender;
    private String area;
    private String channelId;
    private String remark;
    /** The customer's own number is its main one (1); a merged customer points at its main number. */
    private Integer idType;
    private String mainNum;
    private String contactId;
    private String unionId;
    /** The corp of a wework contact of another corp, else null. */
    private String corpName;
}
