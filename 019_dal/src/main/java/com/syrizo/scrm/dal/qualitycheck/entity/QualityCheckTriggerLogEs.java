/*
 * A plain Lombok data holder for one matched word of a hit, stored as its own Elasticsearch
 * document. Splitting the hits this way lets each word and group be searched apart from the
 * message.
 */
package com.syrizo.scrm.dal.qualitycheck.entity;

import java.util.Date;

import lombok.Data;

/**
 * 质检记录按命中词组拆开的一条，存于 Elasticsearch 索引 quality_check_log_trigger（id 为 记录id_词组id_词的哈希）
 */
@Data
public class QualityCheckTriggerLogEs {
    private String id;
    private String msgId;
    private Long bizId;
    private String corpId;
    private Integer senderType;
    /**
     * This is the numeric id of the word group, the same value carried in QualityCheckWordEs.
     */
    private Long triggerGroupId;
    private String triggerWord;
    private String sendWeworkUserId;
    private String receiveTargetId;
    private Integer isRevoke;
    private Date createTime;
}
