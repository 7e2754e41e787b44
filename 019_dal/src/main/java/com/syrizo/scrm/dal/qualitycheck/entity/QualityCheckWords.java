/*
 * Maps one keyword within a sensitive word group, linked to the group by groupId, with the audit
 * columns and the soft-delete columns.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 质检敏感词组下的关键词
 */
@Data
@Table(name = "quality_check_words")
public class QualityCheckWords {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * This is a numeric id, whereas notification behavior rows refer to word groups by a string
     * number.
     */
    private Long groupId;

    private String word;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Long isDeleted;
}
