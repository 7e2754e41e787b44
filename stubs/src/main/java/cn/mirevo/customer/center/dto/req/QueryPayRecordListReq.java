/* Stand-in for the customer centre's pay-record dtos (outside code): the filters of a pay-record list; null filters match all, a null page returns every match. */
package cn.mirevo.customer.center.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.Collection;
import java.util.Date;
import lombok.Data;

@Data
public class QueryPayRecordListReq {
    private Long bizId;
    private String orderNo;
    private Long nodeId;
    private Long userId;
    private Collection<Long> userIds;
    private Date payTimeStart;
    private Date payTimeEnd;
    private Long paidAmountStart;
    private PageDto pageDto;
}
