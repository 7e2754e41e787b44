/*
 * Lombok @Data response grouping one talker's messages: the sales user and wework account, the
 * talker id and its type code, and that talker's message list.
 */
package com.syrizo.scrm.common.dto;

import java.util.List;

import lombok.Data;

@Data
public class MessageListRespDto {
    /**
     * 销售id
     */
    private String weworkUserId;
    /**
     * 企业微信账户 id
     */
    private String weworkId;
    /**
     * 被会话人员的id，可能是客户id，也可能是群聊id
     */
    private String talkerId;
    /**
     * 会话客户的类型：0-内部群 1-外部群 2-客户
     */
    private Integer talkerType;

    /**
     * 会话列表
     */
    private List<TalkerMessageRespDto> talkerMsgList;
}
