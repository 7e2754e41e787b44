/*
 * Maps a row of applet_spread_channel, one channel's QR code for a material, together with its
 * allocation rule ids; AppletSpreadChannelStaff rows refer back to it through spreadChannelId.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 资料的渠道推广码
 */
@Table(name = "applet_spread_channel")
@Getter
@Setter
public class AppletSpreadChannel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long materialId;

    /**
     * channelId is a String code, distinct from this row's numeric id and num.
     */
    private String channelId;

    private String qrcodeUrl;

    private Date createTime;

    private String num;

    private String allocRuleId;

    private String allocRuleCacheId;

    private Integer isDeleted;

    private Long createBy;

    private Date updateTime;

    private Long updateBy;
}
