/*
 * Maps one participant of a fission plan in marketing_join. It links the contact to their inviter,
 * to the member they added and to their depth in the invitation chain. It also holds the
 * participant's poster (background, settings, rendered image) and personal contact-me code with
 * its config id and state. Counters track successful helps and the reward stage reached.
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
 * 裂变活动的参与记录：每个客户每个活动一条，带他的专属海报、专属活码和邀请进度
 */
@Table(name = "marketing_join")
@Getter
@Setter
public class MarketingJoin {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long planId;

    private String planNum;

    private Long channelId;

    private String contactId;

    /** 上级邀请人 */
    private String pContactId;

    /** 添加的成员 */
    private String weworkUserNum;

    /** 客户层级，一阶为1 */
    private Integer level;

    private Boolean isNewCustomer;

    private Date addFriendTime;

    /** 海报背景图 */
    private String bgUrl;

    /** 海报配置 */
    private String bgParam;

    /** 生成的海报 */
    private String bgResultUrl;

    /** 专属活码 */
    private String qrcodeUrl;

    private String qrConfigId;

    /**
     * Stored beside qrConfigId for this participant's own code, separate from the channel-level
     * codes in MarketingQrcode.
     */
    private String qrcodeState;

    /** 助力成功人数 */
    private Integer addCount;

    /** 达成的阶梯 */
    private Integer reachStage;

    /** 1=已流失 */
    private Integer isDeleted;

    private Date deleteTime;

    private Date createTime;

    private Date updateTime;
}
