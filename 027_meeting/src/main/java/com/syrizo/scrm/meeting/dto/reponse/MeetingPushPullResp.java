/*
 * Holds a stream push address and its expiry time, plus RTMP and m3u8 addresses; Lombok generates
 * the accessors.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.Date;
import lombok.Data;

@Data
public class MeetingPushPullResp {

    private Integer type;

    private String pushUrl;
    
    private Date expireTime;

    private String rtmpUrl;

    private String m3u8Url;
}
