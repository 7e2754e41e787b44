/* Stand-in for the customer centre's dtos (outside code): sets an order's pay status (and order status) with the amount paid. */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class SetOrderPayStatusReq {
    private Long bizId;
    private String orderNo;
    private String productLineId;
    private String source;
    private Long paidAmount;
    /** see PayStatusEnum */
    private Integer payStatus;
    /** see OrderStatusEnum; left null to keep the order's status */
    private Integer orderStatus;
}
