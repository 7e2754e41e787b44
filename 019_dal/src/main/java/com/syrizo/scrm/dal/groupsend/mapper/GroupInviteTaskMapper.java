/*
 * Adds a lookup by number, a paged filtered listing with its count, and a deadline scan for invite
 * tasks to tk.mybatis's generic Mapper.
 */
package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.scrm.dal.groupsend.dto.GroupInviteTaskQuery;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 邀请进群任务（group_invite_task）
 */
public interface GroupInviteTaskMapper extends Mapper<GroupInviteTask> {

    /** 按编号查（含已删除的） */
    GroupInviteTask getByNum(@Param("num") String num);

    /**
     * Counts the tasks the same query would list, giving queryList's total.
     */
    int queryCount(GroupInviteTaskQuery query);

    /** 未删除的任务，新的在前，按 pageDto 分页 */
    List<GroupInviteTask> queryList(GroupInviteTaskQuery query);

    /** 企业中未删除、截止时间晚于 now 的任务 */
    List<GroupInviteTask> queryByDeadline(@Param("corpId") String corpId, @Param("now") Date now);
}
