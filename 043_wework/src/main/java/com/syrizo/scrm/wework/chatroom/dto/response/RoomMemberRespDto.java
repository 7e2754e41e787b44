/*
 * Carries one chat-room member's details back to callers: who the member is, its role in the room,
 * and how and when it joined.
 */
package com.syrizo.scrm.wework.chatroom.dto.response;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for all fields; flags such as
 * isCustomer, isOwner and isAdmin are Integer, so they can also be null.
 */
@Data
public class RoomMemberRespDto {

    /**
     * 群成员id
     */
    private String memberId;
    /**
     * 头像
     */
    private String avatar;

    /**
     * 是否是客户
     */
    private Integer isCustomer;
    /**
     * 微信用户昵称
     */
    private String nickname;
    /**
     * 群昵称
     */
    private String groupNickname;

    /**
     * 是否为群主
     */
    private Integer isOwner;

    /**
     * 类型
     */
    private Integer type;

    /**
     * 外部联系人所在企业的简称
     */
    private String corpName;

    /**
     * 入群时间
     */
    private Date joinTime;
    /**
     * 入群方式
     */
    private Integer joinScene;

    /**
     * 是否已离职
     */
    private Integer isDimission;
    /**
     * 是否为管理员
     */
    private Integer isAdmin;
    /**
     * 是否有权限查看
     */
    private Integer hasPermissionSee;
    /**
     * 客户编号
     */
    private String customerNum;

}
