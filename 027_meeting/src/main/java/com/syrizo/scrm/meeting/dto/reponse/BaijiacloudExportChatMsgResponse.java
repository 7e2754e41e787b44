/*
 * One exported chat line. userRole is bound as an Integer, while time stays text for the caller to
 * parse.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 一条直播间聊天消息；time 为 yyyy-MM-dd HH:mm:ss
 */
@Data
public class BaijiacloudExportChatMsgResponse {

    @JsonProperty("user_number")
    private String userNumber;

    @JsonProperty("user_name")
    private String userName;

    @JsonProperty("user_role")
    private Integer userRole;

    private String content;

    private String time;
}
