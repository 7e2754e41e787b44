/*
 * Asks which live rooms can be added as relays of a meeting, with an optional search term.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 可选的转播直播间；page、pageSize 原样传给百家云，pageDto 回填总数
 */
@Data
public class MeetingRelaySelectReq {

    private Long meetingId;

    /**
     * 按标题或房间号搜索
     */
    private String query;

    private String page;

    private String pageSize;

    private PageDto pageDto;

    /**
     * Only meetingId is required; query and the paging fields may be null.
     */
    public void validate() {
        Preconditions.checkArgument(meetingId != null, "会议Id不能为空");
    }
}
