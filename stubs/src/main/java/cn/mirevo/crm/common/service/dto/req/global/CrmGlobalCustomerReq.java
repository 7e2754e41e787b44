/* Stand-in for the CRM's customer-list dtos (outside code): whose column list of the global customer list. */
package cn.mirevo.crm.common.service.dto.req.global;

import lombok.Data;

@Data
public class CrmGlobalCustomerReq {
    private Long bizId;
    private Long userId;
    private String productLineNum;
}
