/*
 * Row of marketing_radar: one tracked item under a radar group, referenced by groupNum. It holds a
 * title, type, url, content, optional file details and link-card text, plus integer flags for
 * sharing, card display, click tagging and click messages.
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
 * 营销雷达
 */
@Table(name = "marketing_radar")
@Getter
@Setter
public class MarketingRadar {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /**
     * A group num string rather than a numeric id.
     */
    private String groupNum;

    private String title;

    private Integer type;

    private String url;

    private String content;

    private String fileName;

    private Long fileSize;

    private String source;

    private String linkTitle;

    private String linkDesc;

    private String linkAvatar;

    private Integer shareType;

    private Integer isShowCard;

    private Integer isClickTag;

    private Integer isSendClickMsg;

    private String createName;

    /**
     * createby and updateby are lower-case Strings, unlike the Long createBy and updateBy of other
     * entities, so audit values cannot be copied across without conversion.
     */
    private String createby;

    private String updateby;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
