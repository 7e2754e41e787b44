/*
 * Request for one meeting's detail by id; validate throws IllegalArgumentException when meetingId
 * is null.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import lombok.Data;

import java.util.Objects;

@Data
public class MeetingDetailReqDto {

    private Long meetingId;

    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(meetingId), "会议id不能为空");
    }
}
