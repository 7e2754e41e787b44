/* Stand-in for the trade system's dorm dtos (outside code): one room, as the export writes it. */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

@Data
public class DormRoomResp {
    @ExcelProperty("楼栋")
    private String buildingName;
    @ExcelProperty("房间号")
    private String roomNo;
    @ExcelProperty("床位数")
    private Integer bedCount;
    @ExcelProperty("已住人数")
    private Integer residentCount;
}
