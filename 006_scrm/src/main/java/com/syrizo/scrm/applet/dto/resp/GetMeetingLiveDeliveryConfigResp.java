/*
 * Holds the avatar, auth mode and app id of a delivery config.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class GetMeetingLiveDeliveryConfigResp {
    private String avatar;
    private Integer authMode;
    private String appId;
}
