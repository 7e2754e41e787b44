/* Stand-in for the trade system's order dtos (outside code): one order, as the export writes it. */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import java.util.Date;
import lombok.Data;

@Data
public class OrderExportRespDto {
    @ExcelProperty("订单号")
    private String orderNo;
    @ExcelProperty("商品名称")
    private String skuName;
    @ExcelProperty("订单金额")
    private String orderAmount;
    @ExcelProperty("客户名称")
    private String customerName;
    @ExcelProperty("成单人")
    private String userName;
    @ExcelProperty("下单时间")
    private Date orderTime;
    @ExcelIgnore
    private Long userId;
    @ExcelIgnore
    private Long nodeId;
}
