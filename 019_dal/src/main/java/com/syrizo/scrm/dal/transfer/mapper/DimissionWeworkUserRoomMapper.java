/*
 * MyBatis mapper for departed members' groups, offering id sets, paged listing with counts, bulk
 * assignment to a takeover member and batch insert. getTodayAllocatedCount counts from a beginTime
 * the caller chooses, so "today" depends on what start time is passed.
 */
package com.syrizo.scrm.dal.transfer.mapper;

import com.syrizo.scrm.dal.transfer.dto.RoomQueryParams;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserRoom;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic tk.mybatis CRUD for DimissionWeworkUserRoom comes from this base.
 */
public interface DimissionWeworkUserRoomMapper extends Mapper<DimissionWeworkUserRoom> {
    /** 自 beginTime 起离职成员分配给接替成员的群数 */
    int getTodayAllocatedCount(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("takeoverUserNum") String takeoverUserNum, @Param("beginTime") Date beginTime);

    /**
     * Returns a Set, so each group id appears once.
     */
    Set<String> getRoomIdsByParams(RoomQueryParams queryParams);

    /**
     * roomIds is bound as a collection; the Set result drops repeats.
     */
    Set<String> getRoomIdsByCorpIdWeworkUserIdAndRoomIds(@Param("corpId") String corpId,
            @Param("weworkUserNum") String weworkUserNum, @Param("roomIds") Collection<String> roomIds);

    /**
     * Unlike the customer mapper's update, roomIds here comes before takeoverUserNum in the
     * parameter list, so argument order must follow this signature.
     */
    int updateByWeworkUserIdAndRoomIds(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("roomIds") Collection<String> roomIds, @Param("takeoverUserNum") String takeoverUserNum,
            @Param("status") Integer status, @Param("operatorId") Long operatorId);

    /** 带群名、建群时间、群状态，分页 */
    List<DimissionWeworkUserRoom> selectByRoomQueryParams(RoomQueryParams queryParams);

    /**
     * Total for the same RoomQueryParams passed to selectByRoomQueryParams.
     */
    int getCountByQueryParams(RoomQueryParams queryParams);

    /** 离职成员们待分配的群 */
    List<DimissionWeworkUserRoom> selectByCorpIdAndWeworkUserNums(@Param("corpId") String corpId,
            @Param("weworkUserNums") Collection<String> weworkUserNums);

    /**
     * Rows are bound under the name list; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<DimissionWeworkUserRoom> list);
}
