/*
 * Maps a conversation quality-check notification rule. It records who the rule watches (scope with
 * scope rows), whom it notifies (chargeNum, departMasterNum), whether it fires immediately or on
 * timeout, and whether it is enabled. Related behavior and scope rows refer to it by num.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会话质检通知规则：scope 0 全员、1 指定员工或部门；chargeNum / departMasterNum 为被通知的负责人、部门主管
 */
@Data
@Table(name = "quality_check_notification")
public class QualityCheckNotification {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * This is the string number that the behavior and scope tables use as notificationNum.
     * delNotification and openOrCloseNotification also address the rule by it.
     */
    private String num;
    private Long bizId;
    private String corpId;
    private String title;
    private Integer senderType;
    private Integer scope;
    private Integer notifyType;
    private Integer isNotify;
    /**
     * queryMatchNotification filters on this flag only when a value is passed in.
     */
    private Integer isNotifyTimeout;
    /**
     * This is the wait period that goes with the timeout notification.
     */
    private Integer waitTime;
    private String chargeNum;
    private String departMasterNum;
    /**
     * openOrCloseNotification sets this field, and only enabled rules can match.
     */
    private Integer isEnabled;
    private Long createBy;
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
    private Integer isDeleted;
}
