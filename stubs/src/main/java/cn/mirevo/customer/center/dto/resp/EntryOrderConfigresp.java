/* Stand-in for the customer centre's order-setting dtos (outside code): which order fields a business requires (1 yes, 0 no) and its extra order fields. */
package cn.mirevo.customer.center.dto.resp;

import java.util.List;
import lombok.Data;

@Data
public class EntryOrderConfigresp {
    private Long bizId;
    private Integer mobileRequire;
    private Integer orderTimeRequire;
    private Integer nameRequire;
    private List<DynamicFieldDto> extendField;
}
