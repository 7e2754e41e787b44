/* Stand-in for the CRM's lead-field dtos (outside code): an enabled field of a product line, with its value type and options. */
package cn.mirevo.crm.common.service.dto.resp;

import cn.mirevo.crm.common.dto.StrIdAndNameDto;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsConfBaseResp;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CrmLeadsConfigResp extends CrmLeadsConfBaseResp {
    /** 0 text, 1 integer, 2 decimal, 3 date, 4 single choice, 5 multiple choice, 6 date and time. */
    private Integer type;
    /** The options of a choice field. */
    private List<StrIdAndNameDto> details;
}
