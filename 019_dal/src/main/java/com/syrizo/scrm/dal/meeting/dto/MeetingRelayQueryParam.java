/*
 * Filters for finding relay rooms by meeting, source room or relay room id.
 */
package com.syrizo.scrm.dal.meeting.dto;

import lombok.Data;

/**
 * 转播房间的查询条件；为空的条件不参与过滤，只查未删除的记录
 */
@Data
public class MeetingRelayQueryParam {
    private Long bizId;

    private Long meetingId;

    private String roomId;

    private String relayRoomId;
}
