/*
 * Serializable per-corp message count and seq range; when each seq is stored once, gap minus
 * totalCount gives the missing seqs, e.g. seqs 10 to 19 give gap 10, so 8 messages mean 2 missing.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 会话存档消息seq缺口统计
 */
@Data
public class MessageGapCount implements Serializable {

    private static final long serialVersionUID = 1L;

    private String corpId;

    /** 消息条数 */
    private Long totalCount;

    private Long minSeq;

    private Long maxSeq;

    /** maxSeq - minSeq + 1 */
    private Long gap;
}
