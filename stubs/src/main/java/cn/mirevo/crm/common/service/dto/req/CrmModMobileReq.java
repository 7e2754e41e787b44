/* Stand-in for the CRM's lead dtos (outside code): a lead's new mobiles (and name, gender, area). */
package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

@Data
public class CrmModMobileReq {
    private String corpId;
    private String leadsNum;
    private String mobile;
    private String mobile1;
    private String name;
    private Integer gender;
    private String areaId;
}
