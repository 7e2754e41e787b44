/*
 * Reads the links between meetings and keywords. Besides the inherited tk.mybatis CRUD, it
 * declares one lookup that takes a merchant id, a meeting id and a collection of keyword ids.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingKeywordRel;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingKeywordRelMapper extends Mapper<MeetingKeywordRel> {

    /** 会议与这些关键词的有效关联 */
    List<MeetingKeywordRel> selectByMeetingIdAndKeywordId(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("keywordIds") Collection<Long> keywordIds);
}
