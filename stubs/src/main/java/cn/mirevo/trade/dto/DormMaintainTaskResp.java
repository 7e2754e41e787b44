/* Stand-in for the trade system's dorm dtos (outside code): one repair task, as the export writes it. */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import java.util.Date;
import lombok.Data;

@Data
public class DormMaintainTaskResp {
    @ExcelProperty("房间号")
    private String roomNo;
    @ExcelProperty("报修内容")
    private String content;
    @ExcelProperty("处理人")
    private String handlerName;
    @ExcelProperty("状态")
    private String statusDesc;
    @ExcelProperty("报修时间")
    private Date reportTime;
    @ExcelIgnore
    private Long handlerId;
}
