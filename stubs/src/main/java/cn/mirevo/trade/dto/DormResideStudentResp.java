/* Stand-in for the trade system's dorm dtos (outside code): one resident student, as the export writes it. */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import java.util.Date;
import lombok.Data;

@Data
public class DormResideStudentResp {
    @ExcelProperty("学员")
    private String studentName;
    @ExcelProperty("手机号")
    private String mobile;
    @ExcelProperty("楼栋")
    private String buildingName;
    @ExcelProperty("房间号")
    private String roomNo;
    @ExcelProperty("床位号")
    private String bedNo;
    @ExcelProperty("入住时间")
    private Date checkInTime;
}
