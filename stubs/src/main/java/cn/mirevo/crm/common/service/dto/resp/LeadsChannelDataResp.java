/* Stand-in for the CRM's statistics dtos (outside code): one channel's leads in a period. */
package cn.mirevo.crm.common.service.dto.resp;

import lombok.Data;

@Data
public class LeadsChannelDataResp {
    private Long channelId;
    /** Leads entered. */
    private Long leadsCount;
    /** Leads bound to a member. */
    private Long followCount;
    /** Leads whose mobile is a WeChat Work contact's. */
    private Long addWeworkCount;
    /** Orders of the leads' mobiles. */
    private Long contractCount;
}
