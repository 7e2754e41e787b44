/*
 * Maps one row of wework_notify: one notification setting per merchant and corp with its type,
 * send time, receiving members and departments, switch, status and audit fields.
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
 * 企业微信通知配置：通知时间、接收成员和部门以逗号分隔
 */
@Table(name = "wework_notify")
@Getter
@Setter
public class WeworkNotify {
    /**
     * Identity column; notification log rows can point back here by this Long id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Integer notifyType;

    /**
     * notifyTime is held as a String, not a Date.
     */
    private String notifyTime;

    private String userIds;

    private String depIds;

    /**
     * notifySwitch and status are separate Integer flags.
     */
    private Integer notifySwitch;

    private Integer status;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
