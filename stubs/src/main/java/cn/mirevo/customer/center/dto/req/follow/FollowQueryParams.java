/* Stand-in for the customer centre's follow-record dtos (outside code): which follow records to list or count. */
package cn.mirevo.customer.center.dto.req.follow;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class FollowQueryParams {
    private Long bizId;
    private String customerNum;
    private List<Integer> followTypes;
    private Date startTime;
    private Date endTime;
    /** Counted by: the CRM user ids and the member numbers. */
    private List<Long> userIds;
    private List<String> weworkNums;
    private PageDto pageDto;
}
