/* Stand-in for the CRM's lead-tag dtos (outside code): a lead's tags. */
package cn.mirevo.crm.common.service.dto.resp;

import java.util.List;
import lombok.Data;

@Data
public class LeadsTagResp {
    private Long leadsId;
    private List<String> tagIds;
}
