/* Stand-in for the pay service's dtos (outside code): asks for the channel entries of one pay group of a corp. */
package cn.mirevo.pay.business.dto.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PayConfigGroupReq extends PayConfigBaseReq {
    private String groupKey;
}
