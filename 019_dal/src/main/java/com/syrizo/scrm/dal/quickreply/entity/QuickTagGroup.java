/*
 * Row of quick_tag_group, holding just a name under a bizId plus audit columns and an isDeleted
 * flag. Its tags are QuickTag rows that carry this id as quickTagGroupId.
 */
package com.syrizo.scrm.dal.quickreply.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 快捷标签组
 */
@Table(name = "quick_tag_group")
@Getter
@Setter
public class QuickTagGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String groupName;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
