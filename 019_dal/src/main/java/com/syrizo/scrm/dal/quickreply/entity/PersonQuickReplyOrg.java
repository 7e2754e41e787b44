/*
 * Row of person_quick_reply_org, a member's own reply group scoped by corpId and userId, with a
 * display position in order.
 */
package com.syrizo.scrm.dal.quickreply.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 个人快捷回复分组
 */
@Table(name = "person_quick_reply_org")
@Getter
@Setter
public class PersonQuickReplyOrg {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long userId;

    private String groupName;

    /**
     * The column name is back-quoted because ORDER is a reserved SQL word. Without the quotes,
     * generated statements that touch this field would not parse.
     */
    @Column(name = "`order`")
    private Integer order;

    private Integer isDefault;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
