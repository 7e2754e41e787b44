/*
 * Row of shop_open_draft holding a merchant's store-opening material and several per-stage status
 * codes. ShopOpenDraftMapper.selectListByNotOpen takes a last step and a success status as
 * parameters, which line up with the step and basicInfoStatus fields here. Those two fields
 * therefore decide whether a draft is returned as not yet open. @Data generates equals and
 * hashCode over all fields.
 */
package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 小商店开店草稿（每个商户一条），保存三步入驻资料与各步审核状态
 */
@Table(name = "shop_open_draft")
@Data
public class ShopOpenDraft {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long bizId;
    private String corpId;
    private String num;
    /**
     * Current step as a plain integer; the lastStep argument of selectListByNotOpen is compared
     * against this value.
     */
    private Integer step;
    private Integer apiOpenstoreType;
    private String registeredAppid;
    /**
     * superAdministratorInfo, busiLicense, idCardInfo and similar fields are plain strings, so any
     * structure inside them is built and parsed outside this class.
     */
    private String superAdministratorInfo;
    private Integer subjectType;
    private String busiLicense;
    private String merchantShortname;
    private String idCardInfo;
    private String idCardName;
    private String idCardNumber;
    private String specialQualification;
    private String supplementaryMaterial;
    private String supplementaryDesc;
    private String nameInfo;
    private String returnInfo;
    private String companyAddress;
    private Integer registerStatus;
    private Integer merchantInfoStatus;
    private Integer acctVerifyStatus;
    private Integer basicInfoStatus;
    private Integer paySignStatus;
    private String rejectReasons;
    private String legalValidationUrl;
    private String signUrl;
    private Integer isDeleted;
    private Long createBy;
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
}
