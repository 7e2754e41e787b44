/*
 * Binds only room_id from the delete-room reply.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 删除直播间的结果；只读 code 和 msg
 */
@Data
public class BaijiacloudDeleteRoomResponse {

    @JsonProperty("room_id")
    private String roomId;
}
