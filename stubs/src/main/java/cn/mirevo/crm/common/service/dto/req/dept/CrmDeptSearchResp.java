/* Stand-in for the CRM's customer-list dtos (outside code): one page of the department customer list. */
package cn.mirevo.crm.common.service.dto.req.dept;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import lombok.Data;

@Data
public class CrmDeptSearchResp {
    private PageDto pageDto;
    private List<CrmDeptSearchResultDto> crmDeptSearchResultDto;
}
