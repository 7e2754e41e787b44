/*
 * Jackson-mapped push-address reply, with expire_time kept as a raw String rather than parsed into
 * a time type.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class BaijiacloudPushUrlResp {

    @JsonProperty("push_url")
    private String pushUrl;

    @JsonProperty("expire_time")
    private String expireTime;
}
