/* Stand-in for the pay service's dtos (outside code): asks the pay centre for a payment's state by its order number. */
package cn.mirevo.pay.business.dto.request;

import lombok.Data;

@Data
public class OrderQuerySimpleRequest {
    /** the pay centre's order number (OrderData.orderNum) */
    private String orderNum;
}
