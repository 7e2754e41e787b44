/*
 * Pairs one customer group (id, name, numeric id) with one of its members, carrying that member's
 * userid, number, name, alias, avatar and numeric id.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 一个客户群与群里的一名成员（群主或管理员）
 */
@Data
public class WeworkChatRoomUserDto {
    private String weworkRoomId;

    /** 群名称 */
    private String name;

    /** 群的数字 id */
    private String weworkDigitId;

    /**
     * Member fields follow; weworkUserId is the userid while weworkUserNum is the member's number,
     * two distinct keys.
     */
    private String weworkUserId;

    private String weworkUserNum;

    private String weworkUserName;

    private String alias;

    private String avatar;

    /** 成员的数字 id */
    private String digitId;
}
