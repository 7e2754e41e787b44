/* Stand-in for the customer centre's pay-record dtos (outside code): the filters of the sku and department pay report. */
package cn.mirevo.customer.center.dto.req;

import java.util.Date;
import lombok.Data;

@Data
public class QueryOrderSkuDepPayRecordReportReq {
    private Long bizId;
    private Date orderTimeStart;
    private Date orderTimeEnd;
}
