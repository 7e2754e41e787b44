/*
 * One room in the account's room list. Its fields match the room detail reply, plus create_time.
 * All snake_case keys are mapped by @JsonProperty to String fields, so numbers and timestamps need
 * parsing by the caller.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 百家云账号下的一个直播间；数值和秒级时间戳都是字符串
 */
@Data
public class BaijiacloudRoomListResp {

    @JsonProperty("room_id")
    private String roomId;

    private String title;

    private String type;

    @JsonProperty("max_users")
    private String maxUsers;

    @JsonProperty("admin_code")
    private String adminCode;

    @JsonProperty("teacher_code")
    private String teacherCode;

    @JsonProperty("student_code")
    private String studentCode;

    @JsonProperty("start_time")
    private String startTime;

    @JsonProperty("end_time")
    private String endTime;

    /**
     * Creation time, sent like the other timestamps as text.
     */
    @JsonProperty("create_time")
    private String createTime;

    @JsonProperty("is_private")
    private String isPrivate;

    @JsonProperty("is_push_live")
    private String isPushLive;

    @JsonProperty("template_name")
    private String templateName;
}
