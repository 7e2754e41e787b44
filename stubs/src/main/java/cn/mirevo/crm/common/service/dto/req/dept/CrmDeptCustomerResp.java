/* Stand-in for the CRM's customer-list dtos (outside code): the columns of the department customer list. */
package cn.mirevo.crm.common.service.dto.req.dept;

import cn.mirevo.crm.common.service.dto.req.global.CrmTHeadCelDto;
import java.util.List;
import lombok.Data;

@Data
public class CrmDeptCustomerResp {
    private List<CrmTHeadCelDto> tHeadCelDtos;
}
