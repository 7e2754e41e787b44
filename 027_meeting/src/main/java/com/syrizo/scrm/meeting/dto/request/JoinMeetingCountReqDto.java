/*
 * Request for a meeting's join counts, with optional member account, customer id and customer
 * number filters and paging. validate() checks only meetingId, so the filters may all be null.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

@Data
public class JoinMeetingCountReqDto {
    /**
     * 会议id
     */
    private Long meetingId;

    /**
     * 企业微信成员账号
     */
    private String weworkUserNum;

    /**
     * 客户id
     */
    private String customerId;

    /**
     * 客户编号
     */
    private String customerBjyNumber;

    /**
     * 分页
     */
    private PageDto pageDto;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(meetingId), "会议id不能为空");
    }
}
