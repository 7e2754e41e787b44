/*
 * Maps one row of wework_notify_week_detail: a weekday value tied to a notifyId under a bizId,
 * with status and audit columns. tk.mybatis maps each camel-case field to a snake_case column, the
 * same names WeworkNotifyWeekDetailCriteria writes out by hand.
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
 * 通知配置在星期几生效（见 WeekDayEnums）
 */
@Table(name = "wework_notify_week_detail")
@Getter
@Setter
public class WeworkNotifyWeekDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long notifyId;

    private Integer weekday;

    private Integer status;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
