/* Stand-in for the customer centre's order dtos (outside code): one refund of an order; isDeleted 1 removes the refund with that num. */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class SetOrderRefundInfoReq {
    private Long bizId;
    private String orderNo;
    private String num;
    private String source;
    private String refundNo;
    private String refundSerialNo;
    private Integer refundType;
    private String refundWay;
    private String reason;
    private Long refundAmount;
    private Integer refundStatus;
    private Integer entry;
    private Integer isDeleted;
}
