/*
 * Jackson-mapped holder for a room-creation reply, where each snake_case JSON key binds to a
 * camelCase field through @JsonProperty.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class BaijiacloudCreateRoomResponse {

    @JsonProperty("room_id")
    private String roomId;
    @JsonProperty("admin_code")
    private String adminCode;
    @JsonProperty("teacher_code")
    private String teacherCode;
    @JsonProperty("student_code")
    private String studentCode;
}
