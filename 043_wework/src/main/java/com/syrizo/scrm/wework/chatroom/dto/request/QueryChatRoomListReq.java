/*
 * Carries the filters and paging for a group list query as a Lombok @Data bean with getters and
 * setters; no field is checked or defaulted here.
 */
package com.syrizo.scrm.wework.chatroom.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 群列表查询条件对象
 */
@Data
public class QueryChatRoomListReq {

    private List<String> weworkRoomIds;

    private String name;

    private String ownerId;

    private Integer isDismiss;

    private PageDto pageDto;

    /**
     * 备注过滤
     */
    private Set<Long> remarkIds;

    private Date buildRoomStartTime;
    private Date buildRoomEndTime;
    private List<String> weworkUserIds;
    private List<Long> deptIds;
}
