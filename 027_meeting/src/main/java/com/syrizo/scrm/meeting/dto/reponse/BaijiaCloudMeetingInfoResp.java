/*
 * Binds the live-room service's room detail reply. @JsonProperty maps its snake_case keys to
 * camelCase fields. Every value, counts and flags included, stays a String, so callers must parse
 * it.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 百家云直播间信息；时间为秒级时间戳的字符串
 */
@Data
public class BaijiaCloudMeetingInfoResp {

    /**
     * The service's room id, read from room_id.
     */
    @JsonProperty("room_id")
    private String roomId;

    private String title;

    @JsonProperty("start_time")
    private String startTime;

    @JsonProperty("end_time")
    private String endTime;

    private String type;

    /**
     * Kept as text like the other numbers here.
     */
    @JsonProperty("max_users")
    private String maxUsers;

    @JsonProperty("is_private")
    private String isPrivate;

    @JsonProperty("is_push_live")
    private String isPushLive;

    @JsonProperty("template_name")
    private String templateName;

    /**
     * The three code fields are kept per role, exactly as the reply sends them.
     */
    @JsonProperty("admin_code")
    private String adminCode;

    @JsonProperty("teacher_code")
    private String teacherCode;

    @JsonProperty("student_code")
    private String studentCode;
}
