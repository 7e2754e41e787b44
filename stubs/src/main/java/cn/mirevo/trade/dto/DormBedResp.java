/* Stand-in for the trade system's dorm dtos (outside code): one bed, as the export writes it. */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

@Data
public class DormBedResp {
    @ExcelProperty("楼栋")
    private String buildingName;
    @ExcelProperty("房间号")
    private String roomNo;
    @ExcelProperty("床位号")
    private String bedNo;
    @ExcelProperty("状态")
    private String statusDesc;
    @ExcelProperty("学员")
    private String studentName;
}
