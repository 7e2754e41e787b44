/* Stand-in for the customer centre's order dtos (outside code): the filters of an order list; null filters match all, a null page returns every match. */
package cn.mirevo.customer.center.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class QueryOrderListReq {
    private Long bizId;
    private String orderNo;
    /** limits the list to these order numbers */
    private List<String> orderNos;
    private String skuName;
    private Date orderTimeStart;
    private Date orderTimeEnd;
    private Long paidAmountStart;
    private Long paidAmountEnd;
    private String nameOrMobile;
    private Long userId;
    private Collection<Long> userIds;
    private String source;
    private List<String> sources;
    private Integer status;
    private Boolean isSystemAdmin;
    private List<Long> excludeBizIds;
    private PageDto pageDto;
}
