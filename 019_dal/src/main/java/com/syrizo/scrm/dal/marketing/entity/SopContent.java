/*
 * Maps one journey stage of a SOP in sop_content, ordered within its Sop by stageSeq. A stage
 * either runs a SOP template or, without one, sends the reminder in remindContent at remindTime.
 * remindGap and frequencyType set how it repeats, and endDate is when it ends.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * SOP 旅程阶段: 进入条件之外的阶段内容(模板任务或每日提醒)
 */
@Table(name = "sop_content")
@Getter
@Setter
@ToString
public class SopContent {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long sopId;

    /** 阶段名称 */
    private String stageName;

    /** 阶段序号, 越大越靠后 */
    private Long stageSeq;

    /** SOP 模板id, 0 或空: 未配置模板, 只提醒 */
    private Long sopTmpId;

    /** 触达频率 1:模板次数执行完即止, 其他:循环执行 */
    private Integer frequencyType;

    /** 每隔几天执行一次 */
    private Long remindGap;

    /** 未配置模板时的提醒内容 */
    private String remindContent;

    /** 未配置模板时的提醒时间 HH:mm:ss */
    private String remindTime;

    /** 阶段任务结束日期 */
    private Date endDate;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
