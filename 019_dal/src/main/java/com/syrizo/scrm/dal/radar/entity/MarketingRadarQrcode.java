/*
 * Row of marketing_radar_qrcode that links a radar, by marketingRadarNum, to a contact-me QR code;
 * the radar qrcode mapper looks these rows up per radar or per sharer, and the database assigns id
 * on insert.
 */
package com.syrizo.scrm.dal.radar.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 雷达的联系我二维码：type 1 分享人的码，type 2 指定成员的码
 */
@Table(name = "marketing_radar_qrcode")
@Getter
@Setter
public class MarketingRadarQrcode {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String marketingRadarNum;

    private Integer type;

    private String state;

    /** 成员编号，逗号分隔 */
    private String weworkUserNums;

    private String configId;

    private String qrcodeUrl;

    private String errorMsg;

    private Date createTime;
}
