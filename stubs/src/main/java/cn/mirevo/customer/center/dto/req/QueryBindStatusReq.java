/* Stand-in for the customer centre's request dtos (outside code): is a mobile bound to another customer. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

@Data
public class QueryBindStatusReq {
    private Long bizId;
    private String customerNum;
    private String mobile;
}
