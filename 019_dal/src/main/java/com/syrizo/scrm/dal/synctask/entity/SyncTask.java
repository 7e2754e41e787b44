/*
 * Maps one row of sync_task, which records one run that syncs a company's data for a merchant. The
 * row holds the kind of run (taskType), its progress (status), who started it, how many records it
 * stored and the failure reason.
 */
package com.syrizo.scrm.dal.synctask.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 企业数据的同步任务（通讯录、客户、客户群、标签……）
 */
@Table(name = "sync_task")
@Getter
@Setter
public class SyncTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /** SyncTaskType 的值 */
    private Integer taskType;

    /** SyncTaskStatus 的值 */
    private Integer status;

    /** 发起用户，系统发起为 -1 */
    private Long userId;

    /** 同步的条数 */
    private Integer storage;

    /** 失败原因 */
    private String reason;

    private Date createTime;

    private Date updateTime;
}
