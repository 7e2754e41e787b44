/*
 * Response holding one playback URL; Lombok @Data generates its accessors.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

@Data
public class PlaybackUrlRespDto {
    private String playbackUrl;
}
