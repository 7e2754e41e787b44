/*
 * Row of quick_tag linking a quick tag group, by its numeric id, to one WeWork tag. The tag is
 * given as a tag group id string plus a tag id string, with no corpId, unlike the quick reply
 * entities.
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
 * 快捷标签组里的企微标签
 */
@Table(name = "quick_tag")
@Getter
@Setter
public class QuickTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long quickTagGroupId;

    private String weworkTagGroupId;

    private String weworkTagId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
