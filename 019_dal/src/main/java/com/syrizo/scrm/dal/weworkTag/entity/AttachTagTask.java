package com.syrizo.scrm.dal.weworkTag.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 批量打标签任务，addTags/rmTags 为标签id的 JSON 数组
 */
@Table(name = "attach_tag_task")
@Getter
@Setter
public class AttachTagTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /**
     * JSON array text of WeWork tag ids, not a list; parse before use.
     */
    private String addTags;

    /**
     * Same JSON array form, for tags to remove.
     */
    private String rmTags;

    private Integer status;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
