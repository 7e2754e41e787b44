/* Stand-in for the CRM's customer-list dtos (outside code): a page of the global customer list, of one product line when given. */
package cn.mirevo.crm.common.service.dto.req.global;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

@Data
public class CrmGlobalSearchReq {
    private Long bizId;
    private Long userId;
    private String productLineId;
    private PageDto pageDto;
}
