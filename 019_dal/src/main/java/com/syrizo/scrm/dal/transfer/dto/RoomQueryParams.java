/*
 * Filter for departed members' groups. It is passed to DimissionWeworkUserRoomMapper's list, count
 * and id methods and to DimissionAllocateRecordMapper's room-record methods. Build time and
 * allocation time each have their own range.
 */
package com.syrizo.scrm.dal.transfer.dto;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

/**
 * 离职成员客户群查询条件
 */
@Data
public class RoomQueryParams {
    private String corpId;
    private String weworkUserNum;
    /**
     * Collection form of weworkUserNum for covering several members in one query.
     */
    private Collection<String> weworkUserNums;
    private String takeoverUserNum;
    /** 群名 */
    private String name;
    private Integer status;
    private Date buildRoomStartTime;
    private Date buildRoomEndTime;
    /**
     * Allocation range, kept apart from the build-time range above.
     */
    private Date allocateStartTime;
    private Date allocateEndTime;
    /** 排序字段：build_room_time 或 allocate_time，倒序 */
    private String orderByFiled;
    private Integer offset;
    private Integer pageSize;
}
