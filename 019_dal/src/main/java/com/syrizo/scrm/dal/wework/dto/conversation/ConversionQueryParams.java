/*
 * Holds a conversation list or search request: merchant, corp, member, conversation, talker, text,
 * type, stage, agent flag, selected tag groups and paging, and rejects requests without a member.
 */
package com.syrizo.scrm.dal.wework.dto.conversation;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 会话列表、会话搜索的请求
 */
@Data
public class ConversionQueryParams {
    private Long bizId;
    private String corpId;
    private String weworkUserId;
    private String conversationId;
    private String talkerId;
    private Integer talkerType;
    private String query;
    private Integer type;
    private Long stageId;
    private Integer useAgent;
    private List<SelectedTagsDto> selectedTags;
    /**
     * Starts as a fresh PageDto, so the field is non-null unless a caller sets it to null.
     */
    private PageDto pageDto = new PageDto();

    /** 须指定成员 */
    public void validate() {
        // isNotBlank rejects null, "" and whitespace such as "  ", each raising
        // IllegalArgumentException; the message is only the text given.
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "weworkUserId not null");
    }
}
