/*
 * Row of quick_reply_relation pairing one corp reply with one personal reply for a userId. Both
 * sides are referenced by num strings rather than ids.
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
 * 企业话术与成员收藏为个人话术的映射
 */
@Table(name = "quick_reply_relation")
@Getter
@Setter
public class QuickReplyRelation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long userId;

    /**
     * The corp side of the link; QuickReplyRelationMapper looks links up by it within corpId and
     * userId.
     */
    private String corpReplyNum;

    private String personReplyNum;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
