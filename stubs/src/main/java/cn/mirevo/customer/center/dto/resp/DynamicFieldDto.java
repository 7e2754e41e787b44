/* Stand-in for the customer centre's order-setting dtos (outside code): one extra order field a business defines. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class DynamicFieldDto {
    private String key;
    private String name;
}
