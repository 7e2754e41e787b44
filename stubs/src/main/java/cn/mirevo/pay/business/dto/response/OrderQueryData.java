/* Stand-in for the pay service's dtos (outside code): a payment's state at the pay centre. */
package cn.mirevo.pay.business.dto.response;

import cn.mirevo.pay.business.status.OrderStatus;
import lombok.Data;

@Data
public class OrderQueryData {
    private String orderNum;
    private OrderStatus orderStatus;
}
