package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 可关联的会议列表（当前用户有权限的会议）
 */
@Data
public class AssociateMeetingReqDto {

    /**
     * 按会议标题模糊查询
     */
    private String title;

    /**
     * 分页，为空时不分页
     */
    private PageDto pageDto;
}
