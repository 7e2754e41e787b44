/*
 * Holds one push to the external school system: the action, the request body that was sent, and
 * its outcome. The request body is kept so that a failed record can be sent again.
 */
package com.syrizo.scrm.dal.netschool.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 推送到网校的记录(订单、退款、unionId), 失败的可重推
 */
@Table(name = "net_school_sync_log")
@Getter
@Setter
public class NetSchoolSyncLog {
    /**
     * Filled in by the database's auto-increment when the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /** 推送动作, 如 addOrder */
    private String action;

    /**
     * The exact payload that was sent, so a retry can resend it unchanged.
     */
    private String reqBody;

    private Date syncTime;

    /** 0-推送中 1-成功 2-失败 */
    private Integer status;

    /**
     * The errorCode and errorMsg fields describe the failure when status is 2.
     */
    private Integer errorCode;

    private String errorMsg;

    /**
     * Stored as an Integer count on each row.
     */
    private Integer failCount;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
