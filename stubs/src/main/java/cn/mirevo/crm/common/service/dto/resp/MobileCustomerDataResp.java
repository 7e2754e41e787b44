/* Stand-in for the CRM's statistics dtos (outside code): a business's new leads in a period, and how many of them are WeChat Work contacts. */
package cn.mirevo.crm.common.service.dto.resp;

import lombok.Data;

@Data
public class MobileCustomerDataResp {
    private Long newAddCount;
    private Long addWeworkCount;
}
