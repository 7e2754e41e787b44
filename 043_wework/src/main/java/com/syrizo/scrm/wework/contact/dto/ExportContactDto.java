/*
 * Defines one row of a contact export sheet written with EasyExcel. Each field with @ExcelProperty
 * becomes a column headed by its value, in field declaration order because no index is given.
 * @ExcelIgnoreUnannotated drops any field added without that annotation. List fields are turned
 * into cell content by ListConvert, and Lombok @Data supplies the getters the writer reads.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.syrizo.scrm.common.component.ListConvert;
import lombok.Data;

import java.util.Date;
import java.util.List;

@ColumnWidth(15)
@ExcelIgnoreUnannotated
@Data
public class ExportContactDto {

    @ExcelProperty(value = "微信昵称")
    @ExcelIgnore
    private String nickname;

    @ExcelProperty(value = "备注名")
    private String remarkName;

    @ExcelProperty(value = "互通手机号", converter = ListConvert.class)
    private List<String> customerMobiles;

    /**
     * Widened from the 15-character class default, as are the tag and date columns.
     */
    @ColumnWidth(22)
    @ExcelProperty(value = "企微备注手机号", converter = ListConvert.class)
    private List<String> remarkMobiles;

    @ExcelProperty(value = "来源活码名称")
    private String planName;

    @ExcelProperty(value = "来源活码类型")
    private String planTypeDesc;

    @ExcelProperty(value = "UID")
    private String unionId;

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
