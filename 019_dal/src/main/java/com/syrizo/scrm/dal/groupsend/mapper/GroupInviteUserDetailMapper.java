/*
 * Adds a batch insert, task-scoped status lookups, a paged listing with its count, and the
 * reminder lookup for invite member details to tk.mybatis's generic Mapper.
 */
package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.scrm.dal.groupsend.dto.GroupInviteUserDto;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteUserQuery;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteUserTaskDto;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteUserDetail;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 邀请进群任务的成员明细（group_invite_user_detail）；发送状态取自对应群发的发送成员记录
 */
public interface GroupInviteUserDetailMapper extends Mapper<GroupInviteUserDetail> {

    /**
     * Inserts all given member details together; returns the count MyBatis reports.
     */
    int batchInsert(@Param("list") List<GroupInviteUserDetail> list);

    /** 任务的成员明细与各自的发送状态，按 id */
    List<GroupInviteUserTaskDto> queryByTaskId(@Param("taskId") Long taskId);

    /**
     * Batch form of queryByTaskId that covers several tasks in one list.
     */
    List<GroupInviteUserTaskDto> queryByTaskIds(@Param("taskIds") Collection<Long> taskIds);

    /**
     * Counts rows for the filters that queryList pages through, giving its total.
     */
    int queryCount(GroupInviteUserQuery query);

    /** 成员明细带成员、群信息，按 id，按 pageDto 分页 */
    List<GroupInviteUserDto> queryList(GroupInviteUserQuery query);

    /** 任务中还没发送的成员明细；remindId（成员明细 id）不为 null 时只取这一条 */
    List<GroupInviteUserDetail> queryRemindByTaskId(@Param("taskId") Long taskId, @Param("remindId") Long remindId);
}
