/*
 * Carries a user's extended profile as a Lombok data object, serialized both as JSON and as an
 * EasyExcel row whose columns are fixed by each field's index. Several values appear twice: a
 * typed field for JSON use and a text field mapped to a spreadsheet column.
 */
package com.syrizo.scrm.system.dto.request;

import com.alibaba.excel.annotation.ExcelProperty;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syrizo.scrm.system.dto.IdNameInfo;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class UserExtensionDto {
    /**
     * 头像
     */
    private String avatar;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * Only this text form has a column; the numeric gender above is never read from or written to
     * Excel.
     */
    @ExcelProperty(index = 3)
    private String genderStr;

    @ExcelProperty(index = 4)
    private String idCard;

    /**
     * 户籍地址
     */
    @ExcelProperty(index = 5)
    private String regAddress;

    /**
     * 教育
     */
    @ExcelProperty(index = 6)
    private String education;

    /**
     * JsonIgnore drops this field from JSON, but it still fills Excel column 8.
     */
    @JsonIgnore
    @ExcelProperty(index = 8)
    private String workTypeName;

    /**
     * 入职类型
     */
    private Long workId;

    @ExcelProperty(index = 9)
    private String workTitle;


    /**
     * The column holds the join date as text; the Date field below has no Excel mapping.
     */
    @ExcelProperty(index = 10)
    private String joinTimeStr;

    /**
     * 入职时间
     */
    private Date joinTime;

    /**
     * 紧急联系人
     */
    @ExcelProperty(index = 11)
    private String emergencyContact;

    /**
     * 紧急联系人电话
     */
    @ExcelProperty(index = 12)
    private String emergencyMobile;

    /**
     * 现居地址
     */
    @ExcelProperty(index = 13)
    private String address;

    private String addressJson;

    /**
     * 户口类型
     */
    @ExcelProperty(index = 14)
    private String registerType;

    /**
     * Text column paired with the unmapped Integer socialSecurity below.
     */
    @ExcelProperty(index = 15)
    private String socialSecurityStr;

    /**
     * 社保状况
     */
    private Integer socialSecurity;

    /**
     * 兼职类型
     */
    @ExcelProperty(index = 16)
    private String jobType;

    /**
     * 银行卡号
     */
    @ExcelProperty(index = 17)
    private String bankCard;

    /**
     * 开户地
     */
    @ExcelProperty(index = 18)
    private String bank;

    /**
     * 加入渠道
     */
    @ExcelProperty(index = 19)
    private String jobOrigin;

    /**
     * 简历附件
     */
    private List<String> attachments;

    /**
     * 备注
     */
    @ExcelProperty(index = 20)
    private String remark;

    /**
     * 上级决策类id
     */
    private List<Long> managerClass;

    /**
     * 上级决策级id
     */
    private List<Long> managerGrade;

    /**
     * 上级决策节点id
     * */
    private List<Long> managerNode;

    /**
     * These three name lists hold IdNameInfo entries, not bare ids like the manager lists above,
     * and none has an Excel column.
     */
    private List<IdNameInfo> managerClassName;

    private List<IdNameInfo> managerGradeName;

    private List<IdNameInfo> managerNodeName;

}
