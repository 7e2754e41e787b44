/*
 * Row of qy_qrcode_task: a request to generate qrcodeCount contact-me codes for one member,
 * identified by weworkUserNum, with a welcome message and tags that its sub tasks also hold.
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
 * 成员联系我二维码生成任务
 */
@Table(name = "qy_qrcode_task")
@Getter
@Setter
public class QyQrcodeTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    /**
     * Count of codes requested for this task; the codes themselves are QyQrcodeSubTask rows
     * sharing this task's id.
     */
    private Integer qrcodeCount;

    /** 自动通过好友 */
    private Integer autoPass;

    private String welcomeJson;

    /** 逗号分隔 */
    private String tagIds;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
