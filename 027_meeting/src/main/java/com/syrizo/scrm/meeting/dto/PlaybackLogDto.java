/*
 * Fastjson maps the snake_case keys of a playback record onto these camelCase fields through the
 * JSONField names, while guid and uuid bind by their own names. Play times stay strings, and a
 * missing play_length leaves the int at zero.
 */
package com.syrizo.scrm.meeting.dto;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import lombok.Data;

@Data
public class PlaybackLogDto implements Serializable {
    private String guid;
    @JSONField(name = "video_id")
    private String videoId;
    private String uuid;
    @JSONField(name = "user_name")
    private String userName;
    @JSONField(name = "user_number")
    private String userNumber;
    @JSONField(name = "play_begin_time")
    private String playBeginTime;
    @JSONField(name = "play_end_time")
    private String playEndTime;
    @JSONField(name = "play_length")
    private int playLength;
    @JSONField(name = "room_id")
    private String roomId;
}
