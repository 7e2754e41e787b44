/*
 * Describes one row of an EasyExcel customer export, putting each contact's data next to its
 * validation status, update status and failure reason.
 */
package com.syrizo.scrm.customerupdate.dto;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import lombok.Data;

@Data
@ColumnWidth(15)
@ExcelIgnoreUnannotated
public class ExportCuContactDto {

    /**
     * Starts as an empty string, not null, so the cell stays blank when unset.
     */
    @ExcelProperty(value = "unionId")
    private String unionId = "";

    @ExcelProperty(value = "手机号")
    private String mobile;

    @ExcelProperty(value = "标签组名")
    private String tagGroupName;

    @ExcelProperty(value = "客户标签")
    private String tagNames;

    @ExcelProperty(value = "备注名")
    private String remarkName;

    @ExcelProperty(value = "客户描述")
    private String desc;

    @ExcelProperty(value = "客户阶段")
    private String stageName;

    @ExcelProperty(value = "数据渠道")
    private String channelName;

    @ExcelProperty(value = "互通手机号")
    private String communicationMobile;

    @ExcelProperty(value = "校验状态")
    private String validateStatus;

    @ExcelProperty(value = "更新状态")
    private String updateStatus;

    @ExcelProperty(value = "原因")
    private String errMsg ;

}
