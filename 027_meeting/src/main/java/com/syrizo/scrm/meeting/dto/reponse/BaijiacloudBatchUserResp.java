/*
 * One user entry. user_sn and phone_number are mapped to camelCase fields.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 百家云的一个学员用户（批量添加的结果，或教室关联的学员）
 */
@Data
public class BaijiacloudBatchUserResp {

    /**
     * 百家云用户 id
     */
    private String id;

    @JsonProperty("user_sn")
    private String userSn;

    private String name;

    @JsonProperty("phone_number")
    private String phoneNumber;
}
