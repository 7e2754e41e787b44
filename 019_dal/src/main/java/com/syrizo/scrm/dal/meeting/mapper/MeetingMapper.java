package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.Meeting;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingMapper extends Mapper<Meeting> {
    List<Meeting> queryMeetingList(@Param("corpId") String corpId);
    /** 企业下这些会议的 id、num */
    List<Meeting> getNumsByMeetingIds(@Param("ids") Collection<Long> ids, @Param("corpId") String corpId);

    /** 百家云房间的直播 */
    List<Meeting> selectByRoomId(@Param("roomId") String roomId);

    /** 百家云房间的未删除的直播 */
    List<Meeting> selectByRoomIdUseMeeting(@Param("roomId") String roomId);
}
