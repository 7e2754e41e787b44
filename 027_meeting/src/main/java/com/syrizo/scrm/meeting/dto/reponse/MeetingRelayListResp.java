/*
 * Describes one relay room attached to a main room, with its title, auto-relay flag and scheduled
 * start and end.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.Date;

import lombok.Data;

/**
 * 主房间的一个转播直播间
 */
@Data
public class MeetingRelayListResp {

    /**
     * 主房间号
     */
    private String roomId;

    /**
     * 转播房间号
     */
    private String relayRoomId;

    private String title;

    /**
     * 是否自动转播
     */
    private Integer isEnable;

    private Date startTime;

    private Date endTime;
}
