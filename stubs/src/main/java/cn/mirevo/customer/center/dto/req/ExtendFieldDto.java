/* Stand-in for the customer centre's order dtos (outside code): the value an order gives one of the business's extra order fields. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

@Data
public class ExtendFieldDto {
    private String key;
    private String value;
}
