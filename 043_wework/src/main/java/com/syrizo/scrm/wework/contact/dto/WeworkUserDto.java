/*
 * Carries one member's details for a contact: id, nickname and avatar, how and through which
 * channel the contact was added, when, and the member's phone numbers.
 */
package com.syrizo.scrm.wework.contact.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class WeworkUserDto {

    /**
     * 成员唯一标识
     */
    private String weworkUserId;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 成员头像
     */
    private String avatar;

    /**
     * 成员添加该客户的方式
     */
    private String addWayDesc;

    /**
     * 成员添加该客户的渠道
     */
    private String channelName;

    /**
     * 添加时间
     */
    private Date addTime;

    /**
     * 成员手机号
     */
    private List<String> mobiles;

}
