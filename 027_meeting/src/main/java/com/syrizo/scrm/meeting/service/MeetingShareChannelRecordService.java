/*
 * Declares the meeting share-channel operations: batch generation of employee share links from a
 * request DTO, and lookup of one meeting's channels either as bare ids or as response DTOs.
 */
package com.syrizo.scrm.meeting.service;

import com.syrizo.scrm.meeting.dto.reponse.WeworkUserMeetinChannelRespDto;
import com.syrizo.scrm.meeting.dto.request.BatchGenerateShareLinkReqDto;
import java.util.Collection;
import java.util.List;

/**
 * 会议分享渠道：批量生成员工的分享链接，查询员工的会议渠道。
 */
public interface MeetingShareChannelRecordService {

    void batchGenerateShareLink(BatchGenerateShareLinkReqDto dto);

    Collection<Long> getWeworkUserMeetingChannelIds(long meetingId);

    List<WeworkUserMeetinChannelRespDto> queryWeworkUserMeetingChannels(long meetingId);
}
