/*
 * A plain Lombok data holder for one quality-check hit document in Elasticsearch. It has no JPA
 * annotations, so the tk.mybatis mappers do not handle it. Compared with QualityCheckLog it adds
 * the message content, the conversation, the receiver and the matched words.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 会话质检命中记录，存于 Elasticsearch 索引 quality_check_log（文档 id 为消息 id）；words 为命中的敏感词
 */
@Data
public class QualityCheckLogEs {
    /**
     * This is a String because it is the document id, which is the message id.
     */
    private String id;
    private Long bizId;
    private String corpId;
    private String msgId;
    private Date msgTime;
    private String msgType;
    private String conversationId;
    private Integer senderType;
    private String sendWeworkUserId;
    private String sendWeworkUserNum;
    private String receiveTargetId;
    private Integer targetType;
    private Integer externalType;
    private Integer type;
    private Integer triggerBehavior;
    private String content;
    /**
     * It holds one entry per matched word, each entry carrying that word's group id.
     * QualityCheckTriggerLogEs stores the same matches split into one document each.
     */
    private List<QualityCheckWordEs> words;
    private Integer isRevoke;
    private Date revokeTime;
    /**
     * This is a numeric id of a notification, whereas the notification tables relate to each other
     * by num.
     */
    private Long notificationId;
    private Integer batchNotify;
    private Date createTime;
    private Date updateTime;
}
