/*
 * Carries a meeting id, a customer id and optional paging for a keyword-hit query, and validate()
 * requires the first two.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class HitKeywordReq implements Serializable {
    /**
     * 会议id
     */
    private Long meetingId;

    /**
     * 客户id
     */
    private String customerId;

    private PageDto pageDto;

    public void validate() {
        Preconditions.checkArgument(meetingId != null, "会议id不能为空");
        // isNotBlank rejects null, empty and whitespace-only ids.
        Preconditions.checkArgument(StringUtils.isNotBlank(customerId), "客户id不能为空");
    }

}
