/*
 * MyBatis mapper for reminder configs. Most lookups and changes find a reminder by its business
 * key, fkId or fkIdStr plus bizType, and the meeting methods convert between meeting ids and
 * reminder ids, either as a list or as maps in either direction.
 */
package com.syrizo.scrm.dal.remind.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.remind.entity.QyRemind;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QyRemindMapper extends Mapper<QyRemind> {
    /** 业务数据的提醒(未删除); fkIdStr 为空时按 fkId */
    QyRemind queryRemindByFKid(@Param("fkId") Long fkId, @Param("fkIdStr") String fkIdStr, @Param("bizType") Integer bizType);

    /**
     * Uses the same key as queryRemindByFKid and returns the number of rows changed.
     */
    int delRemind(@Param("fkId") Long fkId, @Param("fkIdStr") String fkIdStr, @Param("bizType") Integer bizType);

    /**
     * Uses the same key as delRemind and returns the number of rows changed.
     */
    int disableRemind(@Param("fkId") Long fkId, @Param("fkIdStr") String fkIdStr, @Param("bizType") Integer bizType);

    /** 会议的提醒 */
    QyRemind getRemind(@Param("meetingId") Long meetingId);

    /**
     * Loads reminders by id within corpId.
     */
    List<QyRemind> getRemindByIds(@Param("ids") Collection<Long> ids, @Param("corpId") String corpId);

    /** 这些会议(未删除)提醒的 id */
    List<Long> getRemindIdByMeetingId(@Param("meetingIds") Collection<Long> meetingIds);

    /** 会议提醒 id -> 会议 id */
    @MapF2F
    Map<Long, Long> getRemindIdAndMeetingId(@Param("meetingIds") Collection<Long> meetingIds);

    /** 会议 id -> 会议提醒 id(有多个时取最新的) */
    @MapF2F
    Map<Long, Long> getMeetingIdAndRemindId(@Param("meetingIds") Collection<Long> meetingIds);
}
