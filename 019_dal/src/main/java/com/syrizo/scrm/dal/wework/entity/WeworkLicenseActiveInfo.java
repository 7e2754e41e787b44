/*
 * Maps one row of wework_license_active_info: one activated license account of a member per
 * merchant and corp, with type, status, active code, activation and expiry times, from and to code
 * and corp fields, and audit fields.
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
 * 成员已激活的接口许可账号（服务商接口拉取）
 */
@Table(name = "wework_license_active_info")
@Getter
@Setter
public class WeworkLicenseActiveInfo {
    /**
     * Identity column filled by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * authUserId is the member the license is bound to, stored as a String id.
     */
    private String authUserId;

    /**
     * type and status are Integer codes stored as given.
     */
    private Integer type;

    private Integer status;

    private String activeCode;

    private Date activeTime;

    /**
     * expireTime sits beside activeTime; nothing in this class checks that it is later.
     */
    private Date expireTime;

    private String fromActiveCode;

    private String toActiveCode;

    private String fromCorpId;

    private String toCorpId;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
