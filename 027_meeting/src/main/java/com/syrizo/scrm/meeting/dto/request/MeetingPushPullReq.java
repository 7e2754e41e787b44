package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

/**
 * 查询会议直播间的推流、拉流地址
 */
@Data
public class MeetingPushPullReq {

    /**
     * 会议id
     */
    private Long id;
}
