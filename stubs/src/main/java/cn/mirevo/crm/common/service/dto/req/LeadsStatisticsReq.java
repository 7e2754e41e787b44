/* Stand-in for the CRM's lead dtos (outside code): which users' leads bound within a period to count. */
package cn.mirevo.crm.common.service.dto.req;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class LeadsStatisticsReq {
    private Long bizId;
    private List<Long> userIds;
    private Date bindStartTime;
    private Date bindEndTime;
}
