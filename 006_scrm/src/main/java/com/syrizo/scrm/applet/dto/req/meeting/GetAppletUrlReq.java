/*
 * Asks for an applet URL for a meeting. Only meetingNum is required; isPlayback is a String, and
 * the channel, path and user fields are optional.
 */
package com.syrizo.scrm.applet.dto.req.meeting;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class GetAppletUrlReq {
    private String channelNum;
    private String isPlayback;
    private String meetingNum;
    private String path;
    private String weworkUserNum;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingNum), "meetingNum不能为空");
    }
}
