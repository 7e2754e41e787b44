/* Stand-in for the CRM's customer-list dtos (outside code): the columns of the global customer list. */
package cn.mirevo.crm.common.service.dto.req.global;

import java.util.List;
import lombok.Data;

@Data
public class CrmGlobalCustomerResp {
    private List<CrmTHeadCelDto> tHeadCelDtos;
}
