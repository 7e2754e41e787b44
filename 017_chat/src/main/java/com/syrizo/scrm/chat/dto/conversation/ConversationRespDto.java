/*
 * Holds one row of the conversation list: the talker's identity and display fields, a digest of
 * the last message, and flags for pinned, zombie-follower, deleted and dissolved states. Lombok
 * @Data generates the accessors.
 */
package com.syrizo.scrm.chat.dto.conversation;

import lombok.Data;

import java.util.Date;

/**
 * (Conversation) 会话列表响应
 *
 */
@Data
public class ConversationRespDto {
    /**
     * 会话对象id
     */
    private String talkerId;
    /**
     * 会话对象名称
     */
    private String talkerName;
    /**
     * 公司名
     */
    private String corpName;
    /**
     * 公司全名, 微信群需要
     */
    private String corpFullName;
    /**
     * 会话id
     */
    private String conversationId;

    /**
     * 会话对象备注名
     */
    private String talkerRemark;

    /**
     * 会话对象头像
     */
    private String avatar;

    /**
     * The source of this value is not documented here. It is separate from talkerType below, which
     * tells group chats from one-to-one chats.
     */
    private Integer type;
    /**
     * 是否是群聊  1.群聊 2.单聊
     */
   private Integer talkerType;
    /**
     * 上一次消息人昵称
     */
    private String senderName;

    /**
     * 消息摘要
     */
    private String lastMsgDigest;
    /**
     * messageSendTime
     */
    private Date lastMsgSendTime;

    /**
     * 是否置顶: 0-否,1-是
     */
    private Integer isTop;

    /**
     * 是否僵尸粉:0否，1是
     */
    private Integer isZombieFans;

    /**
     * 客户是否被删除
     */
    private Integer isDeleted;

    /**
     * 客户级别,1-4级
     */
    private Integer externalType;

    private Integer isLevel;

    private Integer isDismiss; //1表示解散
}
