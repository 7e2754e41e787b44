/* Stand-in for the customer centre's response dtos (outside code): a page of follow records, or counts of them. */
package cn.mirevo.customer.center.dto.resp;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class FollowListResp {
    private PageDto pageDto;
    private List<FollowResp> list;
    /** Record counts per member number and per CRM user id. */
    private Map<String, Long> weworkNumCount;
    private Map<Long, Long> userIdsCount;
}
