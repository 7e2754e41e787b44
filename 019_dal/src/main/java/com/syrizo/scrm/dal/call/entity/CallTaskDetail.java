/*
 * Table row in call_task_detail for one customer assigned to an executor within a call task. It
 * tracks call counts and the latest call's status, time and record id; for voice tasks it also
 * tracks the provider call id, status, execution time and round. Rows are soft-deleted through
 * isDeleted. The @Transient fields below are not columns: summary queries of CallTaskDetailMapper,
 * such as taskDetail and taskDetailStatisticList, fill them, and they stay null on rows read by
 * the generic mapper methods.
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
 * 外呼任务明细：分给执行人的一个客户
 */
@Table(name = "call_task_detail")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallTaskDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long callTaskId;

    /** 执行人 */
    private Long userId;

    private String userName;

    /** 客户名 */
    private String name;

    /** 客户手机号 */
    private String phone;

    private Integer callCount;

    private Integer callSuccessCount;

    private Integer lastCallStatus;

    private Date lastCallTime;

    /**
     * CallTaskDetailCriteria can split details on whether this field is null or not.
     */
    private Long lastCallRecordId;

    /** 语音外呼的外呼 id */
    private String apiCallId;

    /** 语音外呼状态，见 VoiceCallStatusEnum */
    private Integer voiceTaskStatus;

    /** 语音外呼执行时间 */
    private Date voiceTaskExecuteTime;

    /** 语音外呼轮次 */
    private Integer voiceTaskVersion;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /** 以下为汇总查询的结果，非表字段 */
    @Transient
    private Integer customerCount;

    @Transient
    private Integer calledCount;

    @Transient
    private Integer calledSuccessCount;

    @Transient
    private Integer callDuration;

    @Transient
    private Integer startVoisCount;

    @Transient
    private Integer nobodyVoisCount;

    @Transient
    private Integer notSendVoisCount;

    @Transient
    private Integer notSupportVoisCount;

    @Transient
    private Integer timeoutVoisCount;

    /** 接通占比 */
    @Transient
    private Double progress;
}
