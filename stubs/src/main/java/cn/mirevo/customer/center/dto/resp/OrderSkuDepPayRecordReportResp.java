/* Stand-in for the customer centre's pay-record dtos (outside code): the pay report by product and department, with its totals. */
package cn.mirevo.customer.center.dto.resp;

import java.util.List;
import lombok.Data;

@Data
public class OrderSkuDepPayRecordReportResp {
    private List<OrderSkuDepPayRecordReportList> list;
    private PayRecordStatisticsResp statistics;
}
