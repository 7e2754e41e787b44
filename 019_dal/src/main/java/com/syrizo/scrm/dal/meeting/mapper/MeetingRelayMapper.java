/*
 * Tracks relay rooms attached to a meeting. The mapper finds one relay by source room and relay
 * room, lists relays through a parameter object, inserts many rows in one statement and logically
 * deletes a set of relay rooms for one meeting.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.dto.MeetingRelayQueryParam;
import com.syrizo.scrm.dal.meeting.entity.MeetingRelay;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 会议的转播房间；删除为逻辑删除，查询只看未删除的
 */
public interface MeetingRelayMapper extends Mapper<MeetingRelay> {

    /**
     * Single-object return, so it gives null when no live relay matches and MyBatis throws if two
     * or more do.
     */
    MeetingRelay selectByRoomId(@Param("bizId") Long bizId, @Param("roomId") String roomId, @Param("relayRoomId") String relayRoomId);

    List<MeetingRelay> queryListByCondition(MeetingRelayQueryParam param);

    /**
     * Inserts the whole list in one statement, bound as list; the int is the number of rows
     * inserted.
     */
    int batchInsert(@Param("list") List<MeetingRelay> list);

    /**
     * Removes only the given relayRoomIds of this merchant's meeting; userId is passed along with
     * them.
     */
    int batchDel(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("meetingId") Long meetingId,
            @Param("relayRoomIds") Collection<String> relayRoomIds);
}
