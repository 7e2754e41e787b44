/* Stand-in for the customer centre's pay-record dtos (outside code): one product's row of the pay report, or one department's row under it. */
package cn.mirevo.customer.center.dto.resp;

import java.util.List;
import lombok.Data;

@Data
public class OrderSkuDepPayRecordReportList {
    private String skuNo;
    private String skuName;
    private String departName;
    private Integer orderCount;
    private Long totalOrderAmount;
    private Long totalPayAmount;
    private Long totalRemainAmount;
    private List<OrderSkuDepPayRecordReportList> depList;
}
