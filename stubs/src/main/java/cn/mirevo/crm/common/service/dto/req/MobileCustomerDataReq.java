/* Stand-in for the CRM's statistics dtos (outside code): the period to count a business's new leads in. */
package cn.mirevo.crm.common.service.dto.req;

import java.util.Date;
import lombok.Data;

@Data
public class MobileCustomerDataReq {
    private Long bizId;
    private Date startTime;
    private Date endTime;
}
