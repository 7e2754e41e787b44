/* Stand-in for the CRM's lead dtos (outside code): a lead. */
package cn.mirevo.crm.common.service.dto.resp;

import lombok.Data;

@Data
public class CrmLeadsInfoResp {
    private String num;
    private String name;
    private String mobile;
    private String mobile1;
    private String customerNum;
    private String productLineNum;
}
