/*
 * Paged chat-record query for one meeting and contact; meetingId is a primitive, so when unset it
 * reads as 0, not null.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

/**
 * 会议聊天记录查询请求dto
 *
 */
@Data
public class MeetingChatListRequestDto {


    private long meetingId;
    private String contactNum;

    private PageDto pageDto;

}
