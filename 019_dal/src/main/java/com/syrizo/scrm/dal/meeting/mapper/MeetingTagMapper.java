/*
 * Stores tags attached to meetings by type. Every method keys on the meeting number string, so
 * passing the numeric meeting id finds nothing. Tags of one type are replaced by deleting them
 * with deleteByMeetingIdAndType and then calling batchInsert.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingTag;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 会议标签；meetingId 为会议编号(meeting.num)
 */
public interface MeetingTagMapper extends Mapper<MeetingTag> {

    /**
     * Inserts the whole list in one statement, bound as list.
     */
    int batchInsert(@Param("list") List<MeetingTag> list);

    /**
     * Clears all tags of one type on a meeting.
     */
    int deleteByMeetingIdAndType(@Param("meetingId") String meetingId, @Param("type") Integer type);

    /**
     * Returns tags of every type, scoped by merchant and enterprise.
     */
    List<MeetingTag> queryByMeetingId(@Param("meetingId") String meetingId, @Param("bizId") Long bizId, @Param("corpId") String corpId);

    /**
     * Same lookup as queryByMeetingId narrowed to one tag type.
     */
    List<MeetingTag> queryByMeetingIdAndType(@Param("meetingId") String meetingId, @Param("bizId") Long bizId,
            @Param("corpId") String corpId, @Param("type") Integer type);

    /** 会议该类型标签的企微标签 id */
    List<String> selectTagIdsByMeetingIdAndType(@Param("meetingId") String meetingId, @Param("type") Integer type);
}
