/*
 * Maps a row of fast_register_draft, a merchant's draft for quickly registering an applet. It
 * holds the store name, logo, license, and the legal person and principal details. It also keeps
 * one status and reason pair for each setup step, such as name, head image, description, category,
 * domain, search and code commit.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "fast_register_draft")
public class FastRegisterDraft {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String appId;
    private Long bizId;
    private String catReason;
    private Integer catStatus;
    private String cats;
    private String commitCodeReason;
    private Integer commitCodeStatus;
    private String corpId;
    private Long createBy;
    private Date createTime;
    private String descReason;
    private Integer descStatus;
    private String domainReason;
    private Integer domainStatus;
    private String headImgReason;
    private Integer headImgStatus;
    private Integer isDeleted;
    private String license;
    private String logo;
    private String nameReason;
    /**
     * Each *Status Integer is paired with a *Reason text that shares its prefix, for example
     * nameStatus with nameReason.
     */
    private Integer nameStatus;
    private String otherStuff;
    private String registerReason;
    private Integer registerStatus;
    private String searchReason;
    private Integer searchStatus;
    private String signature;
    private String storeName;
    private Long updateBy;
    private Date updateTime;
    private Integer codeType;
    private String legalPersonaName;
    private String legalPersonaWechat;
    private String principalCode;
    private String principalName;
    private String nameAuditId;
}
