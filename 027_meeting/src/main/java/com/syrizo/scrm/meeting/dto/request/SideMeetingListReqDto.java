/*
 * Paged meeting-list query filtered by title and customer contact id; isAll chooses all meetings
 * or only pinned ones.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class SideMeetingListReqDto {
    private String title;

    private String weworkContactId;

    private PageDto pageDto;

    /** 0 查全部会议id的参会会话 1查置顶的会议id */
    private Integer isAll;
}
