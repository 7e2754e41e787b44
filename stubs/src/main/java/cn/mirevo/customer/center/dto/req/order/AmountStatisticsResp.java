/* Stand-in for the customer centre's order-statistics dtos (outside code): the orders counted and their sums (ten-thousandths of a yuan). */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class AmountStatisticsResp {
    private Long orderCount;
    private Long orderAmount;
    private Long paidAmount;
}
