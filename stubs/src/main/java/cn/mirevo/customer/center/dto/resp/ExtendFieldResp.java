/* Stand-in for the customer centre's order dtos (outside code): the value of one extra order field, with the field's name. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class ExtendFieldResp {
    private String key;
    private String name;
    private String value;
}
