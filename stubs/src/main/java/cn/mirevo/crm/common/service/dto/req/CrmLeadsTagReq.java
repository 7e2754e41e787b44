/* Stand-in for the CRM's lead-tag dtos (outside code): a lead's tags to read or to set. */
package cn.mirevo.crm.common.service.dto.req;

import java.util.Collection;
import lombok.Data;

@Data
public class CrmLeadsTagReq {
    private Long bizId;
    private String corpId;
    private Long leadsId;
    /** The lead's mobile, to tag the lead by it. */
    private String mobile;
    private Long productLineId;
    /** The tag ids the lead is to have. */
    private Collection<String> tags;
}
