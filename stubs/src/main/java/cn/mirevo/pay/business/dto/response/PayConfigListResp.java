/* Stand-in for the pay service's dtos (outside code): a corp's pay configurations. */
package cn.mirevo.pay.business.dto.response;

import java.util.List;
import lombok.Data;

@Data
public class PayConfigListResp {
    private List<PayConfigGroup> list;
}
