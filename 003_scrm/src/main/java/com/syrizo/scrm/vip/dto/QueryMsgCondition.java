/*
 * Carries conversation message search filters: account, conversation, content prefix and content
 * types, plus page settings or a send-time anchor with a direction and a count.
 */
package com.syrizo.scrm.vip.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * 会话消息查询条件
 */
@Data
public class QueryMsgCondition {
    private String corpId;
    private String weworkId;
    private String conId;
    /** 内容前缀匹配 */
    private String query;
    private List<Integer> contentTypes;
    private PageDto pageDto;
    /** 发送时间（毫秒） */
    private Long sendTime;
    /** 1：取sendTime之前的消息，2：取之后的消息 */
    private Integer searchDirection;
    private Integer searchCount;
}
