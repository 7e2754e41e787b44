/*
 * Row for add_friend_config_tag, with Lombok getters and setters on every field. Each row holds
 * one tagId, tied to a user by bizId, corpId and weworkUserNum, with an isDeleted marker and audit
 * fields.
 */
package com.syrizo.scrm.dal.addFriend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 员工加好友时自动打的标签
 */
@Table(name = "add_friend_config_tag")
@Getter
@Setter
public class AddFriendConfigTag {
    /**
     * Database-assigned on insert (IDENTITY).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private String tagId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
