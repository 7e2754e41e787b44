/*
 * Holds the playback token returned by the service.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

/**
 * 回放的播放 token
 */
@Data
public class GetRoomPlaybackTokenResponse {

    private String token;
}
