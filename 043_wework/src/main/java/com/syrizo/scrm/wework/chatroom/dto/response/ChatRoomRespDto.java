/*
 * Response row for one group chat. It holds the group id, the owner, the member count, today's
 * join and quit counts, and the remarks as id/name pairs.
 */
package com.syrizo.scrm.wework.chatroom.dto.response;

import com.syrizo.common.dto.resp.IdAndNameDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 群列表、群详情的一行
 */
@Data
public class ChatRoomRespDto {

    /**
     * Group id, used as the row key in lists and details.
     */
    private String weworkRoomId;

    /**
     * 群名
     */
    private String name;

    /**
     * 群公告
     */
    private String notice;

    /**
     * 群主的weworkUserId
     */
    private String ownerId;

    /**
     * Display name of the owner given in ownerId.
     */
    private String ownerName;

    private Integer isDismiss;

    private Date createRoomTime;

    /**
     * 群成员数
     */
    private Integer count;

    /**
     * Today's join count; todayQuitRoomCount below holds the matching quit count.
     */
    private Integer todayJoinRoomCount;

    private Integer todayQuitRoomCount;

    /**
     * 群备注
     */
    private List<IdAndNameDto> remarks;
}
