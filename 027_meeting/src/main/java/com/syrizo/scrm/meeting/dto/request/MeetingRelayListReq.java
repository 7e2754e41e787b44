/*
 * Request naming the meeting whose relay list is wanted; validate() only requires the id.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class MeetingRelayListReq {

    private Long meetingId;

    public void validate() {
        Preconditions.checkArgument(meetingId != null, "会议Id不能为空");
    }
}
