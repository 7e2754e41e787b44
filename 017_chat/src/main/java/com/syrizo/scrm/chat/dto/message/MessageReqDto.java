/*
 * Request holder for listing a member's chat messages in a conversation, with optional message
 * list, time range, type filter and paging. validate rejects missing member, conversation, corp or
 * merchant identifiers, and fillDefaultValue makes sure direction and count are never null.
 */
package com.syrizo.scrm.chat.dto.message;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MessageReqDto {
    private String weworkUserId;
    private String conversationId;
    private String talkerId;
    private List<ChatMsg> messageList;
    private Boolean ascOrder;
    private Long bizId;
    private String corpId;
    private String msgId;
    private Date startTime;
    private Date endTime;
    private List<String> chatMsgTypes;
    private Boolean direction;
    private Integer count;
    /** 分页参数 */
    private PageDto pageDto;

    /**
     * Fails fast with IllegalArgumentException at the first missing field; blank strings such as "
     * " count as missing.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "成员ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(conversationId), "会话Id为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId 为空");
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户Id不能为空");
    }

    /**
     * Only replaces nulls: an explicit false direction or a count of 0 is kept as it is.
     */
    public void fillDefaultValue() {
        if (null == direction) {
            direction = true;
        }

        if (null == count) {
        	count = 20;
        }
    }
}
