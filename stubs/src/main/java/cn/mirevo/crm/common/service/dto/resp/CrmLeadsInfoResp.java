/* Stand-in for the CRM's lead dtos (outside code): a lead. */
package cn.mirevo.crm.common.service.dto.resp;

import java.util.Date;
import java.util.Map;
import lombok.Data;

@Data
public class CrmLeadsInfoResp {
    private Long id;
    private String num;
    private Integer gender;
    private String areaId;
    /** The users the lead is bound to: how many, and the one when there is one. */
    private Integer bindUserCount;
    private Long bindingUserId;
    /** When the lead was bound to its user. */
    private Date bindTime;
    private Long bindingDeptId;
    private String name;
    private String mobile;
    private String mobile1;
    private String customerNum;
    private String productLineNum;
    private Long bizId;
    private Long channelId;
    private Long marketUserId;
    private Long stageId;
    private Date createTime;
    /** Business fields set, p1 ... p20 to value. */
    private Map<String, String> fields;

    /** The lead's number as other systems show it: its num. */
    public String getIdNum() {
        return num;
    }
}
