/* Stand-in for the customer centre's operator request dtos (outside code): customers tagged, per member, with a tag of every group. */
package cn.mirevo.customer.center.dto.req.operator;

import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class CustomerTagQueryReq {
    private Long bizId;
    /** Tag ids by group: a customer matches with at least one tag of each group. */
    private List<List<String>> tagGroups;
    /** The members to look at: userId to wework user number. */
    private Map<Long, String> userId2WeworkUserNumMap;
}
