/* Stand-in for the trade system's dorm dtos (outside code): one check-out task, as the export writes it. */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import java.util.Date;
import lombok.Data;

@Data
public class DormCheckoutTaskResp {
    @ExcelProperty("学员")
    private String studentName;
    @ExcelProperty("房间号")
    private String roomNo;
    @ExcelProperty("处理人")
    private String handlerName;
    @ExcelProperty("状态")
    private String statusDesc;
    @ExcelProperty("退房时间")
    private Date checkoutTime;
    @ExcelIgnore
    private Long handlerId;
}
