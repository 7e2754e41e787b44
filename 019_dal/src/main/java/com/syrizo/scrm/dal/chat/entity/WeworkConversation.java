/*
 * Maps one row of wework_conversation: a member's conversation with one talker, holding a summary
 * of its latest message and display flags. Rows are created by batchInsert and refreshed field by
 * field through the mapper's batchUpdate.
 */
package com.syrizo.scrm.dal.chat.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员与对话人（客户、成员或群）的会话及其最后一条消息
 */
@Table(name = "wework_conversation")
@Getter
@Setter
public class WeworkConversation {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserId;

    /**
     * Together with corpId and weworkUserId this identifies a conversation, which is how
     * queryConversion looks it up.
     */
    private String talkerId;

    private Integer talkerType;

    private Integer externalType;

    /**
     * msgId, msgType, digest, digestUser and lastMsgTime describe the latest message; if left null
     * in an update object, batchUpdate does not overwrite them.
     */
    private String msgId;

    private String msgType;

    private String digest;

    private String digestUser;

    private Date lastMsgTime;

    private Integer isTop;

    private Integer isSend;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
