/*
 * Holds one employee's details as a row for an EasyExcel spreadsheet export, with each annotated
 * field becoming a column headed by its ExcelProperty value. Every field is a String, so callers
 * must supply already formatted text for values like gender, join date and social security.
 */
package com.syrizo.scrm.system.dto;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * 员工导出Dto
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@ExcelIgnoreUnannotated
@ColumnWidth(value = 15)
public class UserExportDto implements Serializable {

    /**
     * Columns follow field declaration order because no index is given, so moving a field moves
     * its column.
     */
    @ExcelProperty(value = "名字")
    private String name;
    @ExcelProperty(value = "手机号")
    private String mobile;
    @ExcelProperty(value = "所属部门")
    private String nodeName;
    @ExcelProperty(value = "性别")
    private String genderStr;
    @ExcelProperty(value = "身份证号")
    private String idCard;
    @ExcelProperty(value = "身份证注册地址")
    private String regAddress;
    @ExcelProperty(value = "学历")
    private String education;
    @ExcelProperty(value = "职务")
    private String workTypeName;
    @ExcelProperty(value = "职称")
    private String workTitle;
    /**
     * Kept as text, so the sheet shows whatever date format the caller wrote.
     */
    @ExcelProperty(value = "入职日期")
    private String joinTimeStr;
    @ExcelProperty(value = "紧急联系人")
    private String emergencyContact;
    @ExcelProperty(value = "紧急联系电话")
    private String emergencyMobile;
    @ExcelProperty(value = "家庭住址")
    private String address;
    @ExcelProperty(value = "户口类型")
    private String registerType;
    @ExcelProperty(value = "是否上社保")
    private String socialSecurityStr;
    @ExcelProperty(value = "员工类型")
    private String jobType;
    @ExcelProperty(value = "银行卡号")
    private String bankCard;
    @ExcelProperty(value = "开户行")
    private String bank;
    @ExcelProperty(value = "招聘途径")
    private String jobOrigin;
    /**
     * This is the last column, and any field added below it appears to its right.
     */
    @ExcelProperty(value = "备注")
    private String remark;

}
