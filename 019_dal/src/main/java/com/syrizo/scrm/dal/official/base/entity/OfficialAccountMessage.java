/*
 * Records each message between an official account and a fan. The row identifies the fan by appId
 * and openId, and holds the message type, its content, its direction and the sync state of its
 * media.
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
 * 公众号粉丝的消息记录
 */
@Table(name = "official_account_message")
@Getter
@Setter
public class OfficialAccountMessage {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long bizId;
    private String corpId;
    private String appId;
    private String openId;
    /**
     * A Long message id stored alongside the local auto-increment id.
     */
    private Long msgId;
    private String msgType;
    private String content;
    /** 收发类型 */
    private Integer sendType;
    /** 媒体同步状态 */
    private Integer syncStatus;
    /**
     * The servantSessionId and userId fields link the message to a session and to a user of this
     * system.
     */
    private Long servantSessionId;
    private Long userId;
    private Date createTime;
}
