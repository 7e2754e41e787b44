/*
 * Table row in call_task for an outbound-call task: its name, executors, planned completion,
 * progress and how customers are allocated to executors. Voice tasks keep their content and SMS
 * notice settings as JSON text in the shape of VoiceContent and SmsNoticeContent. sendType,
 * sendTime and status carry scheduled sending, and CallTaskCriteria filters on all three.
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
 * 外呼任务
 */
@Table(name = "call_task")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String name;

    /** 执行人名称，/ 分隔 */
    private String user;

    private Date planCompleteTime;

    private Integer openNotice;

    /** 任务来源 */
    private String source;

    /** 进度 */
    private Double progress;

    /** 分配方式 */
    private Integer allocMode;

    /** 执行人 id，逗号分隔 */
    private String allocUser;

    /** 分配比例，逗号分隔 */
    private String allocRatio;

    /** 任务类型，见 CallTypeEnum */
    private Integer type;

    /** 语音外呼内容 JSON（VoiceContent） */
    private String voiceContent;

    /** 语音外呼是否短信提醒 */
    private Integer smsNotice;

    /** 短信提醒设置 JSON（SmsNoticeContent） */
    private String smsNoticeContent;

    /** 关联业务 id */
    private Long fkId;

    /** 关联业务类型 */
    private Integer fkType;

    /** 发送方式：0 立即，1 定时 */
    private Integer sendType;

    private Date sendTime;

    /** 定时任务状态 */
    private Integer status;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /** 创建人名称（查询结果，非表字段） */
    @Transient
    private String createName;
}
