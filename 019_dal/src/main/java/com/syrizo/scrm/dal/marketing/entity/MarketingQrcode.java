/*
 * Maps one contact-me code in marketing_qrcode, scoped to a plan and channel and narrowed by
 * group, group member or region. state, qrConfigId and qrCodeUrl hold the platform's code details.
 * isSync and syncErrorMsg record whether pushing it to WeCom succeeded.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 计划渠道（及分组、分组成员、区域）的活码：企业微信「联系我」的 state、config_id 与二维码
 */
@Table(name = "marketing_qrcode")
@Getter
@Setter
public class MarketingQrcode {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long channelId;

    private Long planGroupId;

    private Long planGroupUserId;

    private Long regionInfoId;

    private String state;

    private String qrCodeUrl;

    private String qrConfigId;

    private Integer isSync;

    private String syncErrorMsg;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
