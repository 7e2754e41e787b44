/*
 * Maps a per-enterprise switch row for one sensitive behavior in conversation quality checks,
 * keyed by senderType and checkValue. It carries a description and the soft-delete and audit
 * columns.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 会话质检敏感行为开关：checkValue 为行为类型，checkStatus 1 为开启，senderType 为发送方类型
 */
@Data
@Table(name = "quality_check_behavior_setting")
public class QualityCheckBehaviorSetting {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * This is the external number of the setting, which queryBehaviorNum returns for a corpId and
     * checkValue.
     */
    private String num;
    private Long bizId;
    private String corpId;
    private Integer senderType;
    /**
     * This value serves as the map key in queryAllBehaviorList, where a duplicate value keeps the
     * first row's description.
     */
    private Integer checkValue;
    private String checkDesc;
    private Integer checkStatus;
    private Long createBy;
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
    /**
     * Soft-delete flag.
     */
    private Integer isDeleted;
}
