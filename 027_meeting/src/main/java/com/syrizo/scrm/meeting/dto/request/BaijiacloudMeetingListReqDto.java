/*
 * Requests the synced Baijiacloud rooms, optionally filtered by title, one page at a time.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

/**
 * 百家云账号下已同步的直播间列表
 */
@Data
public class BaijiacloudMeetingListReqDto {

    /**
     * 按标题模糊查询
     */
    private String title;

    /**
     * 分页，必填
     */
    private PageDto pageDto;

    /**
     * Only pageDto is checked, and a null page fails with IllegalArgumentException; title may be
     * null.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页参数不能为空");
    }
}
