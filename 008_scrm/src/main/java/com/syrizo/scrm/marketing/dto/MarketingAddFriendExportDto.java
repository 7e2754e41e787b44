/*
 * One row of an add-friend detail Excel export, where EasyExcel annotations map each field to a
 * fixed, headed, width-set column and Swagger annotations describe the first seven fields.
 */
package com.syrizo.scrm.marketing.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.Date;

/**
 * MarketingAddFriendExportDto
 * 加好友明细导出Dto
 *
 */
@Data
public class MarketingAddFriendExportDto {
    /**
     * Each field's index pins it to a column from 0 to 8, so the column order comes from these
     * numbers rather than the field order.
     */
    @ExcelProperty(value = "渠道活码名称", index = 0)
    @ColumnWidth(30)
    @ApiModelProperty("渠道活码名称")
    private String planName;
    @ExcelProperty(value = "客户", index = 1)
    @ColumnWidth(30)
    @ApiModelProperty("客户")
    private String remarkName;
    @ExcelProperty(value = "手机号", index = 2)
    @ColumnWidth(30)
    @ApiModelProperty("手机号")
    private String remarkMobiles;
    @ExcelProperty(value = "UID", index = 3)
    @ColumnWidth(30)
    @ApiModelProperty("UID")
    private String uid;
    /**
     * Tags go in one String cell, so callers must join a customer's tags into a single text before
     * export.
     */
    @ExcelProperty(value = "企业标签", index = 4)
    @ColumnWidth(30)
    @ApiModelProperty("企业标签")
    private String weworkTagList;
    @ExcelProperty(value = "添加成员", index = 5)
    @ColumnWidth(30)
    @ApiModelProperty("添加成员")
    private String weworkUser;
    @ExcelProperty(value = "渠道名称", index = 6)
    @ColumnWidth(30)
    @ApiModelProperty("渠道名称")
    private String channel;
    /**
     * The pattern writes this Date as text with a 24-hour clock, down to seconds.
     */
    @ExcelProperty(value = "添加时间", index = 7)
    @ColumnWidth(22)
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    private Date addFriendTime;
    @ExcelProperty(value = "好友状态", index = 8)
    @ColumnWidth(22)
    private String friendStatusDesc;
}
