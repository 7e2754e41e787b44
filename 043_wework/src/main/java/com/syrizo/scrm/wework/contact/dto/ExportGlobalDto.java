/*
 * Defines the row model for a global contact export, built like the contact export but without
 * @ExcelIgnoreUnannotated. Any field added here becomes a column even without @ExcelProperty,
 * headed by its field name.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.syrizo.scrm.common.component.ListConvert;
import lombok.Data;

import java.util.Date;
import java.util.List;

@ColumnWidth(15)
@Data
public class ExportGlobalDto {

    @ExcelProperty(value = "微信昵称")
    private String nickname;

    @ExcelProperty(value = "备注名")
    private String remarkName;

    /**
     * Only remark mobiles are exported here, under a plain phone-number header.
     */
    @ExcelProperty(value = "手机号", converter = ListConvert.class)
    private List<String> remarkMobiles;

    @ColumnWidth(25)
    @ExcelProperty(value = "企业标签", converter = ListConvert.class)
    private List<String> weworkTags;

    @ExcelProperty(value = "添加成员")
    private String weworkUserNickname;

    @ExcelProperty(value = "添加方式")
    private String addWayDesc;

    @ExcelProperty(value = "渠道")
    private String channelName;

    @ExcelProperty(value = "好友状态")
    private String addStatusDesc;

    /**
     * The pattern renders 19 characters, which fits in the 22-character width.
     */
    @ColumnWidth(22)
    @DateTimeFormat(value = "yyyy-MM-dd HH:mm:ss")
    @ExcelProperty(value = "添加时间")
    private Date addTime;


    @ExcelProperty(value = "客户阶段")
    private String stageValue;

    @ExcelProperty(value = "跟进记录", converter = ListConvert.class)
    private List<String> followRecords;

    @ColumnWidth(22)
    @DateTimeFormat(value = "yyyy-MM-dd HH:mm:ss")
    @ExcelProperty(value = "最新跟进时间")
    private Date lastFollowTime;

}
