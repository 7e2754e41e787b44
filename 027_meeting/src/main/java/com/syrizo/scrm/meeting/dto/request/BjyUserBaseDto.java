/*
 * One student sent to Baijiacloud's batch add; the JsonProperty names make userSn and phoneNumber
 * serialize as user_sn and phone_number.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 百家云批量添加学员时的一个学员（以 user_json 的 JSON 数组发送）
 */
@Data
public class BjyUserBaseDto {

    /**
     * 用户唯一编号
     */
    @JsonProperty("user_sn")
    private String userSn;

    private String name;

    @JsonProperty("phone_number")
    private String phoneNumber;

    private String password;
}
