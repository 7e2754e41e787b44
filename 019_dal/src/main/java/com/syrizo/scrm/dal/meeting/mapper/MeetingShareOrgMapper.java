/*
 * Keeps the departments a meeting is shared with, with batch insert and delete per meeting and
 * lookups by meeting or by department.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingShareOrg;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 会议共享部门；删除为逻辑删除(is_deleted = 1)，查询只看未删除的
 */
public interface MeetingShareOrgMapper extends Mapper<MeetingShareOrg> {

    /**
     * Inserts the whole list in one statement, bound as list.
     */
    int batchInsert(@Param("list") List<MeetingShareOrg> list);

    List<MeetingShareOrg> selectByMeetingId(@Param("meetingId") Long meetingId);

    /**
     * Removes only the given department ids from this meeting.
     */
    int batchDeleteByOrgIds(@Param("meetingId") Long meetingId, @Param("orgIds") Collection<Long> orgIds);

    /** 共享给这些部门、还未开始(未删除)的会议 id */
    List<Long> selectMeetingIdByUnStartOrgs(@Param("bizId") Long bizId, @Param("orgIds") Collection<Long> orgIds);

    /**
     * The multi-meeting form of selectByMeetingId, so shares for several meetings can be read in
     * one query.
     */
    List<MeetingShareOrg> selectByMeetingIds(@Param("meetingIds") Collection<Long> meetingIds);
}
