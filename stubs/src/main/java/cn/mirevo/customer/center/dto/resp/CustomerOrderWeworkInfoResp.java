/* Stand-in for the customer centre's response dtos (outside code): the member who made an order of a customer. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class CustomerOrderWeworkInfoResp {
    private Long userId;
}
