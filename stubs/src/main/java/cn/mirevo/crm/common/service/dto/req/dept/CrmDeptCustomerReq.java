/* Stand-in for the CRM's customer-list dtos (outside code): whose column list of the department customer list. */
package cn.mirevo.crm.common.service.dto.req.dept;

import lombok.Data;

@Data
public class CrmDeptCustomerReq {
    private Long bizId;
    private Long userId;
    private String productLineNum;
}
