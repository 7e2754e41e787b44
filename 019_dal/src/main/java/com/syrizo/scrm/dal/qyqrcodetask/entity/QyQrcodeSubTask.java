/*
 * Row of qy_qrcode_sub_task: a single QR code under a QyQrcodeTask, linked through taskId. It
 * keeps its own welcome message, tags and add-friend remark, so these can change per code through
 * QyQrcodeSubTaskMapper.
 */
package com.syrizo.scrm.dal.qyqrcodetask.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 生成任务下的单个二维码，以state区分
 */
@Table(name = "qy_qrcode_sub_task")
@Getter
@Setter
public class QyQrcodeSubTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long taskId;

    /**
     * The per-code key that QyQrcodeSubTaskMapper combines with corpId to update welcomeJson,
     * tagIds and addFriendRemark.
     */
    private String state;

    private String qrcodeUrl;

    /** 联系我的 config_id */
    private String qrConfigId;

    /** 0 待同步到企微 1 已同步 */
    private Integer isSync;

    /**
     * Separate from QyQrcodeTask.welcomeJson; it is changed per code by updateWelcomeByState.
     */
    private String welcomeJson;

    /** 逗号分隔 */
    private String tagIds;

    private String addFriendRemark;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
