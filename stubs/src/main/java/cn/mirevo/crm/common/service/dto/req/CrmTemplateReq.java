/* Stand-in for the CRM's template dtos (outside code): which product line's customer-update template to make. */
package cn.mirevo.crm.common.service.dto.req;

import lombok.Data;

@Data
public class CrmTemplateReq {
    private Long bizId;
    private String corpId;
    private Long operatorId;
    /** The product line's number. */
    private String productLineId;
}
