/*
 * Maps one row of wework_user_role_manage_user: one pair of member nums, weworkUserNum and
 * manageWeworkUserNum, within a corpId and bizId. Because a row holds exactly one pair, a member
 * who manages three others has three rows. isDeleted flags pairs that are no longer in effect.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 负责人角色的成员所管理的成员
 */
@Table(name = "wework_user_role_manage_user")
@Getter
@Setter
public class WeworkUserRoleManageUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private String manageWeworkUserNum;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
