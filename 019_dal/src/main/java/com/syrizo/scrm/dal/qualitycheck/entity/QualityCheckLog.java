/*
 * Maps a relational record of one quality-check hit on a message, covering who sent it, whether it
 * hit by word or by behavior, and its revoke state. Rows are read by corpId or msgId.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 会话质检命中记录：type 为敏感词或行为，triggerBehavior 为命中的行为
 */
@Table(name = "quality_check_log")
@Getter
@Setter
public class QualityCheckLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * queryByMsgId returns a list, so one message can have several hit rows.
     */
    private String msgId;

    private String sendWeworkUserId;

    private Integer type;

    private Integer triggerBehavior;

    private Date msgTime;

    private Date createTime;

    /**
     * updateRevoke sets this flag for a batch of ids, and revokeTime records when the revoke
     * happened.
     */
    private Integer isRevoke;

    private Date revokeTime;

    private Date updateTime;
}
