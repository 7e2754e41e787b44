/*
 * Looks up a meeting's live delivery config by meetingNum; validate() rejects a null, empty or
 * blank meetingNum.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class GetMeetingLiveDeliveryConfigReq {
    private String meetingNum;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingNum), "meetingNum不能为空");
    }
}
