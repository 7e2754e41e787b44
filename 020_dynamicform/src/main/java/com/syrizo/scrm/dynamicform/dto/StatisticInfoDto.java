/*
 * Carries one form's statistics and settings together: open and submit counts for today and
 * overall with their percentages, who created it and when, its deadline, group and submit limit,
 * the customer tags tied to access and submission, and what happens after submitting.
 */
package com.syrizo.scrm.dynamicform.dto;

import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field; counts and
 * flags are boxed Integers, so an unset value stays null rather than zero, and percentages are
 * held as preformatted Strings rather than numbers.
 */
@Data
public class StatisticInfoDto {
    /**
     * 表单id
     */
    private String id;
    /**
     * 今日打开次数
     */
    private Integer todayOpenCount;
    /**
     * 今日提交次数
     */
    private Integer todaySubmitCount;

    /**
     * 今日提交百分比
     */
    private String todaySubmitPercent;
    /**
     * 打开次数
     */
    private Integer openCount;
    /**
     * 提交次数
     */
    private Integer submitCount;
    /**
     * 提交百分比
     */
    private String submitPercent;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 创建人
     */
    private String createBy;
    /**
     * 截止时间
     */
    private Date deadline;
    /**
     * 分组名称
     */
    private String groupName;
    /**
     * 提交限制
     */
    private Integer submitLimit;

    /**
     * 访问客户标签
     */
    private List<WeworkTagDto> accessTags;
    /**
     * 提交客户标签
     */
    private List<WeworkTagDto> submitTags;
    /**
     * 提交后发送提醒
     */
    private Integer sendRemind;
    /**
     * 添加跟进记录
     */
    private Integer writeFollow;
    /**
     * 是否开启跳转
     */
    private Integer skip;
    /**
     * 跳转类型
     */
    private Integer skipType;
    /**
     * 跳转链接
     */
    private String skipUrl;
    /**
     * 跳转描述
     */
    private String skipDesc;
}
