/* Stand-in for the customer centre's order dtos (outside code): one shipment of an order. */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class LogisticsReq {
    private Long bizId;
    private String orderNo;
    private String companyName;
    private String trackingNo;
}
