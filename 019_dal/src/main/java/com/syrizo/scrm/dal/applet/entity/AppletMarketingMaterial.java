/*
 * Maps a row of applet_marketing_material. It holds the title, picture, area and two category ids
 * that the list queries filter on, plus counters, three Integer config fields, and a status with
 * its change time.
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
 * 小程序推广资料
 */
@Table(name = "applet_marketing_material")
@Getter
@Setter
public class AppletMarketingMaterial {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String title;

    private Date createTime;

    /**
     * This holds a single area code; AppletMaterialListQuery and AppletMaterialQuery filter by a
     * set of these codes.
     */
    private String areaCode;

    private String firstCategoryId;

    private String secondCategoryId;

    private String picUrl;

    private Long initNumber;

    private Long viewCount;

    private Integer authConfig;

    private Integer qrcodeConfig;

    private Integer groupConfig;

    private Integer status;

    private Date statusChangeTime;

    private Long createBy;

    private Date updateTime;

    private Long updateBy;
}
