/* Stand-in for the customer centre's order dtos (outside code): one shipment of an order. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class LogisticsResp {
    private String companyName;
    private String trackingNo;
}
