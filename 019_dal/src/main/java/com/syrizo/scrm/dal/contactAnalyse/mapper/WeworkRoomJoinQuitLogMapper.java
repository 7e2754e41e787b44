/*
 * Counts join and quit events from wework_room_join_quit_log in two ways: per group since a start
 * time, and per day over a time range for groups owned by given members. Each query carries MapF2F
 * and returns a map keyed by group id or by day string.
 */
package com.syrizo.scrm.dal.contactAnalyse.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkRoomJoinQuitLog;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * The per-group methods take only beginTime and have no end bound among their parameters, while
 * the per-day methods take both startTime and endTime.
 */
public interface WeworkRoomJoinQuitLogMapper extends Mapper<WeworkRoomJoinQuitLog> {
    /** roomId -> 自 beginTime 起进群人数 */
    @MapF2F
    Map<String, Integer> getRoomIdAndTodayJoinCountByCorpIdAndRoomIds(@Param("corpId") String corpId,
            @Param("roomIds") Collection<String> roomIds, @Param("beginTime") Date beginTime);

    /** roomId -> 自 beginTime 起退群人数 */
    @MapF2F
    Map<String, Integer> getRoomIdAndTodayQuitCountByCorpIdAndRoomIds(@Param("corpId") String corpId,
            @Param("roomIds") Collection<String> roomIds, @Param("beginTime") Date beginTime);

    /** 日期(yyyy-MM-dd) -> 成员们所建群的进群人数 */
    @MapF2F
    Map<String, Integer> queryJoinCount(@Param("corpId") String corpId, @Param("startTime") Date startTime,
            @Param("endTime") Date endTime, @Param("weworkUserNums") Collection<String> weworkUserNums);

    /** 日期(yyyy-MM-dd) -> 成员们所建群的退群人数 */
    @MapF2F
    Map<String, Integer> queryQuitCount(@Param("corpId") String corpId, @Param("startTime") Date startTime,
            @Param("endTime") Date endTime, @Param("weworkUserNums") Collection<String> weworkUserNums);
}
