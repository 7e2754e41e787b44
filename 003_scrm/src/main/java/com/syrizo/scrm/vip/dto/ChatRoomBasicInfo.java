/*
 * Holds basic information on a group chat: the owning account, the chat's id, name and avatar,
 * owner details, member count and a deletion flag.
 */
package com.syrizo.scrm.vip.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Jackson leaves null fields out when it writes this object, so missing owner details or counts do
 * not appear in the JSON.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChatRoomBasicInfo {
    /**
     * 企业微信主账号id
     */
    private String weworkId;
    /**
     * 群id
     */
    private String chatRoomId;
    /**
     * 群名称
     */
    private String nickname;
    /**
     * 群头像
     */
    private String avatar;
    /**
     * 群主
     */
    private String owner;
    private String ownerNickname;
    private String ownerAlias;
    private String ownerAvatar;

    /**
     * 群成员总数
     * */
    private Integer memberCount;

    /**
     *  是否已删除，0否，1是
     */
    private Integer isDeleted;
}
