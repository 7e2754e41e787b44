/*
 * Maps one item that a notification rule watches. Each row holds either a sensitive word group
 * number or a behavior number and links to the rule through notificationNum.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 质检通知关注的敏感词组或行为：一行一个敏感词组编号或一个行为编号
 */
@Data
@Table(name = "quality_check_notification_behavior")
public class QualityCheckNotificationBehavior {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String notificationNum;

    /**
     * This field is null on behavior rows. The mapper's group method drops null values, so each
     * map lists only its own kind.
     */
    private String wordNum;

    private String behaviorNum;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
