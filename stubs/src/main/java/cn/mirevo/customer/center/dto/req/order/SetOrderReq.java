/* Stand-in for the customer centre's dtos (outside code): sets the member an order's performance belongs to. */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class SetOrderReq {
    private Long bizId;
    private String orderNo;
    private Long belongUserId;
}
