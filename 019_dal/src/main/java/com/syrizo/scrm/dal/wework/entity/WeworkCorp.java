/*
 * Maps one row of wework_corp: one authorised corp per merchant with its identity, profile, size
 * limits, verification, authorisation times, license state and trial window, and soft-delete flag.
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
 * 授权企业; num 是回调地址中的企业编号
 */
@Table(name = "wework_corp")
@Getter
@Setter
public class WeworkCorp {
    /**
     * Identity column filled by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /**
     * corpId and authCorpId are two separate corp id columns; code that needs one must pick the
     * right field.
     */
    private String corpId;

    private String num;

    private String corpName;

    /**
     * isAuth is an Integer flag; authTime and deauthTime below record the two authorisation
     * events.
     */
    private Integer isAuth;

    private String authCorpId;

    private String corpFullName;

    private String corpType;

    private String corpSquareLogoUrl;

    /**
     * corpUserMax and corpAgentMax are stored limits as Integer values.
     */
    private Integer corpUserMax;

    private Integer corpAgentMax;

    private Integer subjectType;

    private Date verifiedEndTime;

    private String corpWxqrcode;

    private String corpScale;

    private String corpIndustry;

    private String corpSubIndustry;

    private String location;

    /**
     * isNewDkf is an Integer flag stored as given.
     */
    private Integer isNewDkf;

    private Date authTime;

    private Date deauthTime;

    /**
     * licenseStatus with the trial start and end and the last check time describe the corp's
     * license state.
     */
    private Integer licenseStatus;

    private Date licenseTrailStartTime;

    private Date licenseTrailEndTime;

    private Date licenseCheckTime;

    /**
     * autoActiveLicense is an Integer flag stored as given.
     */
    private Integer autoActiveLicense;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
