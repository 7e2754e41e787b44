/* Stand-in for the CRM's lead dtos (outside code): finds a corp's leads by mobile. */
package cn.mirevo.crm.common.service.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class CrmLeadsInfoReq {
    private String corpId;
    private String mobile;
    private List<String> mobiles;
    private String leadsNum;
    private String name;
}
