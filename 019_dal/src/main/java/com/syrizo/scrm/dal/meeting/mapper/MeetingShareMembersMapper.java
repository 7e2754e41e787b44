/*
 * Keeps the members a meeting is shared with. Rows come in through batchInsert and are changed in
 * bulk through batchUpdate or the delete methods. Readers ask which meetings a member can see, and
 * which department-based shares still point to meetings that have not started.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingShareMembers;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 会议共享成员；删除为逻辑删除(is_deleted = 1)，查询只看未删除的
 */
public interface MeetingShareMembersMapper extends Mapper<MeetingShareMembers> {

    /**
     * Inserts the whole list in one statement, bound as list.
     */
    int batchInsert(@Param("list") List<MeetingShareMembers> list);

    /**
     * Returns the live share rows of one meeting, including hidden ones, since only deletion is
     * filtered.
     */
    List<MeetingShareMembers> selectByMeetingId(@Param("meetingId") Long meetingId);

    /**
     * Removes only the listed member numbers from the meeting; userId is passed with them.
     */
    int delMembersByMeetingIdAndMemberNums(@Param("meetingId") Long meetingId, @Param("userId") Long userId,
            @Param("weworkUserNums") Collection<String> weworkUserNums);

    /** 按 id 修改 hidden、is_deleted 和更新人、更新时间 */
    int batchUpdate(@Param("list") List<MeetingShareMembers> list);

    /** 这些会议中已共享给该成员的会议 id */
    Set<Long> selectMeetingIdByExistsShareMembers(@Param("meetingIds") Collection<Long> meetingIds,
            @Param("weworkUserNum") String weworkUserNum);

    /** 这些成员经部门共享(hidden = 1)、会议还未开始的共享记录 */
    List<MeetingShareMembers> selectUnStartHiddenMembers(@Param("bizId") Long bizId,
            @Param("weworkUserNums") Collection<String> weworkUserNums);

    /**
     * Removes share rows by primary key, for example the ids returned by
     * selectUnStartHiddenMembers.
     */
    int deleteByIds(@Param("ids") Collection<Long> ids);

    /** 共享给这些成员的会议 id */
    Set<Long> queryMyOwnMeetingIdByUserNums(@Param("bizId") Long bizId, @Param("corpId") String corpId,
            @Param("weworkUserNums") Collection<String> weworkUserNums);
}
