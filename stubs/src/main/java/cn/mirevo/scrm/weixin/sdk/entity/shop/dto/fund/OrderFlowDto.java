/* Stand-in for the WeChat mini-shop SDK (outside code): the fund flow of one order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.fund;

import lombok.Data;

@Data
public class OrderFlowDto {
    private Long orderId;
    private Long orderPrice;
    /** epoch seconds */
    private Long orderTime;
    private Long serviceFee;
    private Long discountFee;
    private Long handlingFee;
    private Long price;
    private Long refundFee;
    private Integer refundingType;
    /** epoch seconds, 0 while not settled */
    private Long settledTime;
    /** an OrderFlowStatus name */
    private String status;
}
