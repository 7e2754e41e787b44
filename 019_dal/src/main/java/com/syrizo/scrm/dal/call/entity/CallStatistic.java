/*
 * Table row in call_statistic holding one day's call totals for an employee in a merchant, split
 * by call direction and call mode. It stores counts per call outcome plus talk and billed
 * duration. userName is filled only by queries such as CallStatisticMapper.statistic, because
 * @Transient keeps it out of the table mapping.
 */
package com.syrizo.scrm.dal.call.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 外呼统计：商户下每个员工每天按呼叫类型、外呼方式汇总的通话
 */
@Table(name = "call_statistic")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallStatistic {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /** 统计日期 yyyy-MM-dd */
    private String date;

    private Long userId;

    private Long nodeId;

    /** 呼入/呼出，见 TypeEnum */
    private Integer type;

    /** 外呼方式，见 CallTypeEnum */
    private Integer userType;

    private Integer successCount;

    private Integer nobodyCount;

    private Integer emptyCount;

    private Integer downCount;

    private Integer busyCount;

    private Integer hangCount;

    private Integer closeCount;

    private Integer notSupportCount;

    /** 通话时长（秒） */
    private Integer callDuration;

    /** 计费时长 */
    private Integer billCallDuration;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /** 员工名（查询结果，非表字段） */
    @Transient
    private String userName;
}
