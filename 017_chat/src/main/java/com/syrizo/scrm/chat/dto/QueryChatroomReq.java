/*
 * Carries scope, the searching member, the query text, an agent flag, a stopwatch for timing and
 * existing conversations keyed by talker id.
 */
package com.syrizo.scrm.chat.dto;

import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;

import java.util.Map;

import lombok.Data;

/**
 * 会话搜索中群聊部分的查询
 */
@Data
public class QueryChatroomReq {
    private Long bizId;
    private String corpId;
    private String weworkUserId;
    private String query;
    private Integer useAgent;
    private StopWatchDto timer;
    private Map<String, WeworkConversation> talkerId2ConversationMap;
}
