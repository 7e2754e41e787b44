/*
 * Row of quick_reply_group_org linking one group to one department node; a group visible to
 * several departments has several rows.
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
 * 企业快捷回复分组可见的部门
 */
@Table(name = "quick_reply_group_org")
@Getter
@Setter
public class QuickReplyGroupOrg {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /**
     * Numeric group id, whereas QuickReply refers to its group by num string.
     */
    private Long quickReplyGroupId;

    private Long nodeId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
