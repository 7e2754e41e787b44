/*
 * Maps a sensitive word group for quality checks. The group is scoped by bizId and corpId, carries
 * its sender type and visibility, and is soft-deleted through isDeleted.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 质检敏感词组：num 为对外编号，senderType 为发送方类型，visibleType 1 为全局可见
 */
@Data
@Table(name = "quality_check_word_group")
public class QualityCheckWordGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is the string number that notification behavior rows use as wordNum, while word and
     * node rows link to the group by id.
     */
    private String num;

    private Long bizId;

    private String corpId;

    private String groupName;

    private Integer senderType;

    /**
     * When visibleType is not global, the visibility comes from QualityCheckWordGroupNode rows.
     */
    private Integer visibleType;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
