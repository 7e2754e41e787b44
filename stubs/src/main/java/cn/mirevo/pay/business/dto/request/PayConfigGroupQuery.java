/* Stand-in for the pay service's dtos (outside code): asks for a corp's pay groups by their keys. */
package cn.mirevo.pay.business.dto.request;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PayConfigGroupQuery extends PayConfigBaseReq {
    private List<String> groupKeys;
}
