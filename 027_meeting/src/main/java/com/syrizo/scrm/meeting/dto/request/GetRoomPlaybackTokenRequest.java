package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

/**
 * 获取直播间回放的播放 token
 */
@Data // NOSONAR
public class GetRoomPlaybackTokenRequest extends BaijiacloudBaseReqDto {

    /**
     * 房间号
     */
    private String roomId;

    /**
     * token 有效期（秒），0 为永久
     */
    private Integer expiresIn;
}
