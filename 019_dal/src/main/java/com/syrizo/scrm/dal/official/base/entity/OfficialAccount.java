/*
 * Stores each official account a merchant has authorized, keyed by appId and tied to a bizId and a
 * corpId. The serviceType and verifyType fields record the account kind and certification state.
 */
package com.syrizo.scrm.dal.official.base.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商户授权的公众号
 */
@Table(name = "official_account")
@Getter
@Setter
public class OfficialAccount {
    /**
     * Generated by database auto-increment on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long bizId;
    private String appId;
    private String nickName;
    private String headImg;
    /**
     * The account's original id, which OfficialAccountMapper.getByUserName looks up.
     */
    private String userName;
    private String corpId;
    /** 公众号类型, 2为服务号 */
    private Integer serviceType;
    /** 认证类型, 0为已通过微信认证 */
    private Integer verifyType;
    /**
     * An Integer deletion flag, so a removed account can stay as a row.
     */
    private Integer isDeleted;
    private Date createTime;
    private Date updateTime;
}
