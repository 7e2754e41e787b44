/*
 * Row of applet_info, one authorized mini program per record. AppletInfoMapper looks it up by
 * appId, userName, corpId or bizId, narrowed by authStatus, verifyType and businessType. Only
 * getters and setters are generated, so equality is object identity and toString is Object's.
 */
package com.syrizo.scrm.dal.shop.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商户授权的小程序（店铺）
 */
@Table(name = "applet_info")
@Getter
@Setter
public class AppletInfo {
    /**
     * Null on a new instance; the database assigns it through identity generation on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long bizId;

    private String corpId;
    private String appId;
    private String storeName;
    private String userName;
    /** 授权状态，见 AppletAuthStatus */
    private Integer authStatus;
    /** 认证类型：0 微信认证，-1 未认证 */
    private Integer verifyType;
    private Integer isDeleted;
    private Date createTime;
    private Date updateTime;
    private String logo;
    /** 用途，见 AppletUseBusinessType */
    private Integer businessType;

    private String num;

    /**
     * accessToken, refreshToken and tokenExpireTime are stored together on the row; nothing in
     * this class refreshes or checks them.
     */
    private String accessToken;

    private String refreshToken;

    private Date tokenExpireTime;

    private String principalName;

    private String principalCode;

    private String qrcodeUrl;

    private Integer shopAvailable;

    private Long createBy;
}
