/*
 * Maps one scope entry of a notification rule, which holds either a department number or a member
 * number and links to the rule through notificationNum.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 质检通知的适用范围：一行一个部门编号或一个员工编号
 */
@Data
@Table(name = "quality_check_notification_scope")
public class QualityCheckNotificationScope {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String notificationNum;

    /**
     * Left null or empty on member rows. queryNotificationOrgMap skips both cases.
     */
    private String orgNum;

    /**
     * Left null or empty on department rows. queryNotificationWeworkUserMap skips both cases.
     */
    private String weworkUserNum;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
