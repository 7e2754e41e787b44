/*
 * Request holder for fetching message detail around one message in a conversation. Lombok
 * generates its accessors, and validate enforces only msgId, conversationId and type.
 */
package com.syrizo.scrm.chat.dto.message;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class MessageDetailReqDto {
    private String weworkUserId;
    private String talkerId;
    private String conversationId;
    /** 关键字 */
    private String query;
    /** 消息类型 */
    private Integer type;
    /** 分页参数 */
    private PageDto pageDto;
    private String msgId;
    /** 查询条数 */
    private Integer count;

    /**
     * Each check throws IllegalArgumentException with its message at the first failure, so a
     * whitespace-only msgId fails just like a null one.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(this.msgId), "msgId not null");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.conversationId), "conversationId not null");
        Preconditions.checkArgument(null != this.type, "type can not be null");
    }
}
