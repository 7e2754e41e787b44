/*
 * Serializable response row for one chat-check hit, carrying the employee with name and avatar,
 * the customer or group involved, the rule type and category description, and the message's send
 * time and ids; Lombok @Data generates the accessors, equals and hashCode.
 */
package com.syrizo.scrm.chat.check.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class BatchNotifyListResp implements Serializable {
    
    /**
     * Fixed serial version keeps serialized rows readable while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 员工的wework_user_id
     */
    private String weworkUserId;

    /**
     * 企业微信用户名称
     */
    private String weworkUserName;

    /**
     * 员工微信头像地址
     */
    private String weworkUserAvatar;

    /**
     * 客户id或者群id
     */
    private String targetId;

    /**
     * 对象的类型
     */
    private Integer targetType;

    /**
     * 客户名称或群名称
     */
    private String targetName;

    /**
     * 行为分类名称
     */
    private String qualityTypeDesc;

    /**
     * 质检规则的类型
     */
    private Integer qualityBehaviorType;

    /**
     * 发送时间
     */
    private Date sendTime;

    /**
     * 发消息的群员id
     */
    private String conversationId;

    /**
     * 客户的contactid
     */
    private String contactId;

    /**
     * 消息id
     */
    private String msgId;

}
