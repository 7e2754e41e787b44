/* Stand-in for the CRM's lead dtos (outside code): finds a corp's leads by mobile. */
package cn.mirevo.crm.common.service.dto.req;

import java.util.Collection;
import lombok.Data;

@Data
public class CrmLeadsInfoReq {
    private String corpId;
    private String mobile;
    private Collection<String> mobiles;
    private Long bizId;
    private Long productLineId;
    private String leadsNum;
    private String name;
}
