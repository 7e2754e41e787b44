/*
 * Keeps the members who receive a meeting's report. The list is written with batchInsert, cleared
 * per meeting, and read back as member numbers.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingReportMembers;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 接收会议报告的成员；删除为逻辑删除
 */
public interface MeetingReportMembersMapper extends Mapper<MeetingReportMembers> {

    int batchInsert(@Param("list") List<MeetingReportMembers> list);

    /**
     * Clears every report member of the meeting at once, with userId passed alongside.
     */
    int delByMeetingId(@Param("meetingId") Long meetingId, @Param("userId") Long userId);

    /**
     * Returns member numbers as plain strings, not entity rows.
     */
    List<String> selectWeworkUserNumsByMeetingId(@Param("meetingId") Long meetingId);
}
