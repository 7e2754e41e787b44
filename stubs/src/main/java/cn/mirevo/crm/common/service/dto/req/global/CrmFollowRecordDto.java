/* Stand-in for the CRM's customer-list dtos (outside code): one follow record of a customer. */
package cn.mirevo.crm.common.service.dto.req.global;

import java.util.Date;
import lombok.Data;

@Data
public class CrmFollowRecordDto {
    private Date followTime;
    private String content;
}
