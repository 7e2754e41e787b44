/* Stand-in for the customer centre's order dtos (outside code): one refund of an order. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class RefundOrderListResp {
    private String num;
    private String refundNo;
    private String refundWay;
    private String reason;
    private Integer refundType;
    private Integer refundStatus;
    private Long refundAmount;
}
