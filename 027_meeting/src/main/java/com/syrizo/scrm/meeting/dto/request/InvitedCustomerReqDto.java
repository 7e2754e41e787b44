/*
 * Request for a meeting's invited customers with optional paging; validate() throws
 * IllegalArgumentException when meetingId is null.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

@Data
public class InvitedCustomerReqDto {
    private Long meetingId;

    private PageDto pageDto;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(meetingId), "会议Id不能为空");
    }
}
