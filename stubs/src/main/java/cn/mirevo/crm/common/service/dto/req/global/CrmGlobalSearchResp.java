/* Stand-in for the CRM's customer-list dtos (outside code): one page of the global customer list. */
package cn.mirevo.crm.common.service.dto.req.global;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import lombok.Data;

@Data
public class CrmGlobalSearchResp {
    private PageDto pageDto;
    private List<CrmGlobalSearchResultDto> crmGlobalSearchResultDto;
}
