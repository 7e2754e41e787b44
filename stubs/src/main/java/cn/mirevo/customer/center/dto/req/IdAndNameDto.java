/* Stand-in for the customer centre's request dtos (outside code): a string id and a name. */
package cn.mirevo.customer.center.dto.req;

import lombok.Data;

@Data
public class IdAndNameDto {
    private String id;
    private String name;
}
