/*
 * Lombok-backed holder pairing a signed live link with the original unsigned link.
 */
package com.syrizo.scrm.meeting.dto;

import lombok.Data;

@Data
public class BuildMeetingUrlResDto {
    /**
     * 完整带签名的直播连接
     */
    private String fullMeetingUrl;
    /**
     * 原始直播连接
     */
    private String originMeetingUrl;

}
