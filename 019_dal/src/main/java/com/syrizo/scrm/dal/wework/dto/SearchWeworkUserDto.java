/*
 * Carries one member row for the conversation screen: the member's ids, number, linked system
 * user, names, QR code, avatar and the time and digest of the latest message.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 会话界面的成员：成员信息、对应的系统用户及最近一条消息
 */
@Data
public class SearchWeworkUserDto {

    private String weworkUserId;

    /** 成员编号 */
    private String weworkUserNum;

    /** 代开发应用下的明文成员 id */
    private String decryptUserId;

    /**
     * Id and name of the system user linked to this member; both may be absent when no link
     * exists.
     */
    private Long userId;

    private String userName;

    private String weworkUserAlias;

    private String weworkUserNickName;

    private String qrcode;

    private String avatar;

    /** yyyy-MM-dd HH:mm:ss */
    private String lastMsgTime;

    private String digest;
}
