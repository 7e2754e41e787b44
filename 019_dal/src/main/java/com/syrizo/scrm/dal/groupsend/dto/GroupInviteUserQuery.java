/*
 * Passed whole to GroupInviteUserDetailMapper.queryCount and queryList, so totals and pages share
 * the same filters.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 邀请进群任务的成员明细查询条件；为空的条件不参与查询
 */
@Data
public class GroupInviteUserQuery {
    private Long taskId;

    /** 成员名称，模糊 */
    private String name;

    private String weworkRoomId;

    private PageDto pageDto;
}
