/*
 * A room as stored on this side: times are Dates and flags are Integers, unlike the raw String
 * replies.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.Date;

import lombok.Data;

/**
 * 百家云账号下已同步的一个直播间
 */
@Data
public class BaijiacloudMeetingRespDto {

    /**
     * Id of the stored record, kept apart from roomId.
     */
    private Long id;

    private String roomId;

    private String title;

    private Date startTime;

    private Date endTime;

    private Date createTime;

    /**
     * 是否长期房间
     */
    private Integer isLongTerm;

    private Integer isPrivate;

    private Integer isPushLive;

    /**
     * 1 视频模板，0 其他
     */
    private Integer templateType;
}
