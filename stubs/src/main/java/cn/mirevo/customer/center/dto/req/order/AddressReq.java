/* Stand-in for the customer centre's order dtos (outside code): an order's delivery address. */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class AddressReq {
    private Long bizId;
    private String deliveryAddress;
}
