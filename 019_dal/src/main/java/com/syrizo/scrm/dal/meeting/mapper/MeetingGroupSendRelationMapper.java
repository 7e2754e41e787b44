/*
 * Defines data access for links between meetings and group-send tasks.
 * selectGroupSendNumsByMeetingId returns the task numbers as a Set, and selectRelationsByMeetingId
 * returns whole rows, including deleted ones.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingGroupSendRelation;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic tk.mybatis CRUD for MeetingGroupSendRelation, alongside the two meeting-id lookups.
 */
public interface MeetingGroupSendRelationMapper extends Mapper<MeetingGroupSendRelation> {

    /** 会议未删除的群发任务编号 */
    Set<String> selectGroupSendNumsByMeetingId(@Param("meetingId") Long meetingId);

    /** 会议的全部群发关系(不论状态) */
    List<MeetingGroupSendRelation> selectRelationsByMeetingId(@Param("meetingId") Long meetingId);
}
