/* Stand-in for the customer centre's operator request dtos (outside code): the members' new wework customers and newly bound leads. */
package cn.mirevo.customer.center.dto.req.operator;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class NewCustomerQueryReq {
    private Long bizId;
    private List<Long> userIds;
    /** 0: none, 1: new wework customers, 2: newly bound leads, 3: both. */
    private Integer customerType;
    private Date addFriendStart;
    private Date addFriendEnd;
    private Date bindStart;
    private Date bindEnd;
}
