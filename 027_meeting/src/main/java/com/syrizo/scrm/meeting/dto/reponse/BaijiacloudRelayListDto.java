/*
 * One relay entry. It keeps both room_id and broadcast_room_id, and all values are text. It is
 * shared by the relay list and the selectable list.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 一个转播（或可转播的）直播间；时间为 yyyy-MM-dd HH:mm:ss，is_auto 为 "0"/"1"
 */
@Data
public class BaijiacloudRelayListDto {

    @JsonProperty("room_id")
    private String roomId;

    @JsonProperty("broadcast_room_id")
    private String broadcastRoomId;

    private String title;

    @JsonProperty("is_auto")
    private String isAuto;

    @JsonProperty("start_time")
    private String startTime;

    @JsonProperty("end_time")
    private String endTime;
}
