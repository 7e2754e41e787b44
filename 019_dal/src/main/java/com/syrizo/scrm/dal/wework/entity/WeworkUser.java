/*
 * Maps one row of wework_user: a member known by several ids (weworkUserId, openUserId,
 * authUserId, weworkDigitId), with profile and contact details, sync, licence and role state, and
 * grant and revoke times for agent and suite authorization. The generic tk.mybatis CRUD methods
 * read and write every field except userId.
 */
package com.syrizo.scrm.dal.wework.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 企业微信成员; num 是成员编号
 */
@Table(name = "wework_user")
@Getter
@Setter
public class WeworkUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String weworkUserId;

    private String openUserId;

    private String authUserId;

    private String weworkDigitId;

    @Transient
    private Long userId;

    private String name;

    private String alias;

    private String mobile;

    private String email;

    private String telephone;

    private String address;

    private Integer gender;

    private String position;

    private Integer mainDepartment;

    private String avatar;

    private String thumbAvatar;

    private String qrCode;

    private String vcode;

    private Integer enableQrcode;

    private String externalPosition;

    private String extAttr;

    private String externalProfile;

    private Integer status;

    private Integer syncStatus;

    private Integer licenseStatus;

    private Integer weworkRoleType;

    private Integer isAgentAuth;

    private Date agentAuthTime;

    private Date agentDeauthTime;

    private Integer isSuiteAuth;

    private Date suiteAuthTime;

    private Date suiteDeauthTime;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
