/*
 * Maps one reminder in sop_remind for employee userId about a customer at remindTime, tied to a
 * SOP, a stage and a template. Reminders made together share mainNum, while each has its own num.
 * failReason sits beside sendStatus for the failed case, 2.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * SOP 提醒: 到 remindTime 时提醒员工(userId)跟进客户
 */
@Table(name = "sop_remind")
@Getter
@Setter
public class SopRemind {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    /** 同一批提醒的编号 */
    private String mainNum;

    private Integer remindType;

    private String remindContent;

    private Date remindTime;

    private Long userId;

    private String customerId;

    private Integer customerType;

    private Long sopId;

    private Long sopContentId;

    private Long sopTemplateId;

    /** 0-未发送, 1-已发送, 2-发送失败 */
    private Integer sendStatus;

    private String failReason;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
