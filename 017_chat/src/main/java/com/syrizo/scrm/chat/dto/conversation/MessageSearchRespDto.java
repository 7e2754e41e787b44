/*
 * Carries one conversation's result from a message search: the chat partner's identity, how many
 * messages matched, and its latest message digest and time.
 */
package com.syrizo.scrm.chat.dto.conversation;

import lombok.Data;

import java.util.Date;

@Data
public class MessageSearchRespDto {

    private String conversationId;
    // 聊天对象名称
    private String talkerName;
    //聊天对象备注
    private String talkerRemark;
    // 聊天对象类型
    private Integer talkerType;
    // 匹配数量
    private Integer matchCount;
    // 聊天对象头像
    private String avatar;
    // 对外类型
    private Integer externalType;
    // 最后聊天消息摘要
    private String lastMsgDigest;
    // 最后发送时间
    private Date lastMsgSendTime;
}
