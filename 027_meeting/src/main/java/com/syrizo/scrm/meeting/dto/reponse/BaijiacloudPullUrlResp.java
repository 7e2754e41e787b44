/*
 * Jackson-mapped pair of stream pull addresses, one RTMP and one m3u8, bound from snake_case keys.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class BaijiacloudPullUrlResp {
    @JsonProperty("rtmp_url")
    private String rtmpUrl;

    @JsonProperty("m3u8_url")
    private String m3u8Url;
}
