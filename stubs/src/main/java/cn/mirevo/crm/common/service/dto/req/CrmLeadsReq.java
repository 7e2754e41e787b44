/* Stand-in for the CRM's lead dtos (outside code): a new lead. */
package cn.mirevo.crm.common.service.dto.req;

import java.util.List;
import lombok.Data;

@Data
public class CrmLeadsReq {
    private String corpId;
    private String mobile;
    private String mobile1;
    private Integer gender;
    private String areaId;
    private String name;
    private List<String> tagIds;
    private Long creatorId;
    private Integer allocRule;
    private Long allocUserId;
    private Integer sourceType;
    private Long channelId;
}
