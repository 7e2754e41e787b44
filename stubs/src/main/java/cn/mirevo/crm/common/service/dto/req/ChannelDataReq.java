/* Stand-in for the CRM's statistics dtos (outside code): the channels and period to count leads of. */
package cn.mirevo.crm.common.service.dto.req;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class ChannelDataReq {
    private Long bizId;
    private List<Long> channelIds;
    private Date startTime;
    private Date endTime;
}
