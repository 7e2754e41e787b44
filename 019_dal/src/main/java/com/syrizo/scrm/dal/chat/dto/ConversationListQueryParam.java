/*
 * Carries the filters and optional paging for listing one member's conversations, and is passed
 * whole to both the list and the count query of WeworkConversationMapper.
 */
package com.syrizo.scrm.dal.chat.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * 成员会话列表的查询条件；checkContactIds 为 1 时只查 contactIds 中的对方
 */
@Data
public class ConversationListQueryParam {
    private Long bizId;
    private String weworkUserId;
    private Integer talkerType;
    private Long stageId;
    private Integer stageType;
    private Integer useAgent;
    private List<String> contactIds;
    private Integer checkContactIds;
    private PageDto pageDto;
}
