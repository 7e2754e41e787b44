/* Stand-in for the customer centre's dtos (outside code): asks for a page of the tuition report (the payments and refunds of the orders). */
package cn.mirevo.customer.center.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import lombok.Data;

@Data
public class TuitionReportReq {
    private Long bizId;
    /** when true, the report covers every business but the excluded ones */
    private Boolean isMainBizId;
    private List<Long> excludeBizIds;
    private Boolean isExport;
    private String productNameQuery;
    /** product ids the report is limited to */
    private List<String> skuNos;
    private PageDto pageDto;
}
