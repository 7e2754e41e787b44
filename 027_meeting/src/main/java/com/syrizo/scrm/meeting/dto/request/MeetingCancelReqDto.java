/*
 * Names the meeting to cancel by its id.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

/**
 * 取消会议
 */
@Data
public class MeetingCancelReqDto {

    /**
     * 会议id
     */
    private Long id;

    /**
     * Throws IllegalArgumentException with the given message when id is null.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(id), "会议id不能为空");
    }
}
