/*
 * Entity for tel_add_friend_task_detail, one row per phone number in a task, with fields matched
 * to columns by name. addType is the only @Transient field. Inserts and updates skip it, and only
 * queries that bring in the task's value can fill it.
 */
package com.syrizo.scrm.dal.telAddFriend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 电话加好友任务明细，一个手机号一行
 */
@Table(name = "tel_add_friend_task_detail")
@Getter
@Setter
public class TelAddFriendTaskDetail {
    /**
     * Database-assigned key on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String taskNum;

    private Integer taskType;

    private String weworkUserNum;

    /**
     * One phone number per row, so a task with many numbers has many detail rows.
     */
    private String tel;

    private String contactId;

    private Integer status;

    private String friendRemark;

    private String tagIds;

    private String planChannelNum;

    private String requestId;

    private String userDigitId;

    private Date applyTime;

    private Date addSuccessTime;

    /**
     * isSync and sendStatus are Integer codes, not booleans.
     */
    private Integer isSync;

    private Integer sendStatus;

    private String remark;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /**
     * 所属任务的加好友方式，查询时关联任务带出，不入库
     */
    @Transient
    private Integer addType;
}
