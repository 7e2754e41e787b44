/* Stand-in for the CRM's customer-list dtos (outside code): a page of the department customer list, of one product line when given. */
package cn.mirevo.crm.common.service.dto.req.dept;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

@Data
public class CrmDeptSearchReq {
    private Long bizId;
    private Long userIdLong;
    private String productLineId;
    private PageDto pageDto;
}
