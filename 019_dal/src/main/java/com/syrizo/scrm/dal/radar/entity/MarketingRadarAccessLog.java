/*
 * Row of marketing_radar_access_log: one visit to a shared radar item. It records the visitor's
 * identifiers and profile, the sharing member, start and end times, stay time and completion
 * percent. It has only a createTime, with no update or isDeleted column.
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
 * 雷达访问记录
 */
@Table(name = "marketing_radar_access_log")
@Getter
@Setter
public class MarketingRadarAccessLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String marketingRadarNum;

    private String marketingRadarShareNum;

    private String weworkUserNum;

    private String contactId;

    private String openId;

    private String uniqId;

    private String customerNum;

    private String visitorNickName;

    private String visitorAvatar;

    private Date visitBeginTime;

    private Date visitEndTime;

    /**
     * Stored as its own column next to visitBeginTime and visitEndTime, not derived from them in
     * this class.
     */
    private Long stayTime;

    /**
     * An Integer, so fractional completion is not kept.
     */
    private Integer finishPercent;

    private Integer friendshipType;

    private Integer isCommunication;

    private Integer sendRemind;

    private Date createTime;
}
