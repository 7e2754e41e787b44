/* Stand-in for the customer centre's pay-record dtos (outside code): the totals of the pay report. */
package cn.mirevo.customer.center.dto.resp;

import lombok.Data;

@Data
public class PayRecordStatisticsResp {
    private Integer orderCount;
    private Long totalOrderAmount;
    private Long totalPayAmount;
    private Long totalRemainAmount;
}
