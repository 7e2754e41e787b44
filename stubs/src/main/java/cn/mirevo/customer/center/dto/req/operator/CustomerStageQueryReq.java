/* Stand-in for the customer centre's operator request dtos (outside code): customers whose stage, per member, is one of the given. */
package cn.mirevo.customer.center.dto.req.operator;

import java.util.Map;
import java.util.Set;
import lombok.Data;

@Data
public class CustomerStageQueryReq {
    private Long bizId;
    private Set<Long> stageIds;
    /** The stage of a bound customer no stage was set for. */
    private Long firstStageId;
    /** The members to look at: userId to wework user number. */
    private Map<Long, String> userIdWeworkUserNumMap;
}
