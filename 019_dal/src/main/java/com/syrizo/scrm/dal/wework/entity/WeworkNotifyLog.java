/*
 * Maps one row of wework_notify_log: one sent notification with its setting id, type, day, time,
 * receivers and parameters, and audit fields.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 已发出的通知：接收成员和各条明细为 JSON
 */
@Table(name = "wework_notify_log")
@Getter
@Setter
public class WeworkNotifyLog {
    /**
     * Identity column filled by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /**
     * Long id of the notification setting, the same type as WeworkNotify.id.
     */
    private Long notifyId;

    private Integer notifyType;

    /**
     * The day is a Date while the time of day is a separate String, as in WeworkNotify.
     */
    private Date notifyDay;

    private String notifyTime;

    /**
     * notifyReceiver and notifyParam are String columns holding JSON text, so reading them needs
     * parsing.
     */
    private String notifyReceiver;

    private String notifyParam;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
