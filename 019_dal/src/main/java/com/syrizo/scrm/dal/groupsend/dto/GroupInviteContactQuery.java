/*
 * Passed whole to GroupInviteContactDetailMapper.queryCount and queryList, so one instance drives
 * both the total and the page; Lombok supplies the accessors.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * 邀请进群任务的客户明细查询条件；为空的条件不参与查询
 */
@Data
public class GroupInviteContactQuery {
    private Long taskId;

    /** 客户名称或备注，模糊 */
    private String query;

    /** 邀请成员编号 */
    private String weworkUserNum;

    private String weworkRoomId;

    /** 群发方式 GroupSendTaskType（群发明细上的） */
    private Integer taskType;

    /** 群发明细的发送状态 SendStatus */
    private List<Integer> sendStatuses;

    private PageDto pageDto;
}
