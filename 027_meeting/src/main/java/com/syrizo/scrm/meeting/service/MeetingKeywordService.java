/*
 * Manages keyword groups and links them to meetings.
 */
package com.syrizo.scrm.meeting.service;

import com.syrizo.scrm.dal.meeting.dto.MeetingKeywordInfo;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import java.util.List;

/**
 * 直播间关键词组：增删改查，以及会议与关键词组的关联。
 */
public interface MeetingKeywordService {

    List<MeetingKeywordInfo> list(MeetingKeywordInfo params);

    void add(MeetingKeywordInfo params);

    List<MeetingKeywordInfo> detailByMeetingId(Long meetingId);

    void edit(MeetingKeywordInfo params);

    /**
     * Deletes several groups at once by their ids.
     */
    void del(List<Long> groupIds);

    /**
     * Takes the meeting entity, the groups to link, a business id, a meeting type and an isAdd
     * flag.
     */
    void associateMeetingWithKeywords(Meeting meeting, List<MeetingKeywordInfo> keywordGroups, Long bizId, Integer meetingType, Integer isAdd);
}
