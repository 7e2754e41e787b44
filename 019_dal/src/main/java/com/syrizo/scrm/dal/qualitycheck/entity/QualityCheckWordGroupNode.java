/*
 * Maps one department node that a word group is visible to, linked to the group by groupId, with
 * the audit columns and the soft-delete columns.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 质检敏感词组可见的部门节点
 */
@Data
@Table(name = "quality_check_word_group_node")
public class QualityCheckWordGroupNode {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long groupId;

    private Long nodeId;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /**
     * This flag is declared Long here, whereas most other tables use Integer for it.
     */
    private Long isDeleted;
}
