/*
 * Request carrying the meeting id whose remind members are listed; validateParam rejects a null
 * meetingId with IllegalArgumentException.
 */
package com.syrizo.scrm.remind.dto.req;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

/**
 * 查询活动提醒成员列表请求Dto
 */
@Data
public class RemindUserListReqDto {

    /**
     * 活动id
     */
    private Long meetingId;

    public void validateParam() {
        Preconditions.checkArgument(Objects.nonNull(meetingId), "活动id不能为空");
    }
}
