/*
 * Row of person_quick_reply_keyword_relation holding a single keyword. A reply with several
 * keywords therefore has one row each, all sharing personReplyId.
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
 * 个人快捷回复的关键词
 */
@Table(name = "person_quick_reply_keyword_relation")
@Getter
@Setter
public class PersonQuickReplyKeywordRelation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long userId;

    /**
     * Numeric id of the owning reply, not its num string.
     */
    private Long personReplyId;

    private String keyword;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
