/* Stand-in for the CRM's request dtos (outside code): which of the given customers have leads in one of the given pools (5 bound to a member, 6 not bound, 7 followed). */
package cn.mirevo.crm.common.service.dto.req;

import java.util.List;
import java.util.Set;
import lombok.Data;

@Data
public class CrmGroupSendFilterQuery {
    private Long bizId;
    private Set<String> customerNums;
    private List<Integer> leadsTypes;
}
