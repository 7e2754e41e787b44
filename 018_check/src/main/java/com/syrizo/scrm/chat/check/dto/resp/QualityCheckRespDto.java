/*
 * Holds one chat message record in a quality check result. It groups the owning member's id,
 * number, name and avatar, the chat target and that friend's company, the matched quality words,
 * and the message's sender, time, content, type, status and ids. Lombok's @Data generates getters,
 * setters, equals, hashCode and toString for every field.
 */
package com.syrizo.scrm.chat.check.dto.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class QualityCheckRespDto {

    /**
     * Identifier of this result record, held apart from msgId and conversationId.
     */
    private String id;

    /**
     * 成员id
     */
    private String weworkUserId;

    /**
     * 所属人编号
     */
    private String weworkUserNum;

    /**
     * 所属人名字
     */
    private String weworkUserName;

    /**
     * 所属人头像
     */
    private String weworkUserAvatar;

    /**
     * 对象id
     */
    private String targetId;

    /**
     * 聊天对象类型
     */
    private Integer targetType;

    /**
     * 对象名称
     */
    private String targetName;

    /**
     * 对应好友所属企业名称
     */
    private String corpName;

    /**
     * 外部类型
     */
    private Integer targetExternalType;

    /**
     * 品质词
     */
    private List<String> qualityWord;

    /**
     * 聊天类型
     */
    private String conversationType;


    /**
     * 发送人类型
     */
    private Integer senderType;

    /**
     * 发送时间
     */
    private Date sendTime;

    /**
     * 聊天内容
     */
    private String sendContent;

    /**
     * 消息类型
     */
    private String sendMsgType;

    /**
     * 发送状态
     */
    private Integer sendStatus;

    /**
     * 会话id
     */
    private String conversationId;

    /**
     * 消息id
     */
    private String msgId;

    /**
     * 客户编号
     */
    private String customerNum;

}
