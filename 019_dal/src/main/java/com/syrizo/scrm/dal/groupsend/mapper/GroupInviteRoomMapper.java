/*
 * Adds a batch insert and task-scoped lookups of invite rooms to tk.mybatis's generic Mapper.
 */
package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.scrm.dal.groupsend.entity.GroupInviteRoom;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 邀请进群任务的目标群（group_invite_room）
 */
public interface GroupInviteRoomMapper extends Mapper<GroupInviteRoom> {

    int batchInsert(@Param("list") List<GroupInviteRoom> list);

    /** 任务的群，按添加顺序 */
    List<GroupInviteRoom> queryByTaskId(@Param("taskId") Long taskId);

    /**
     * Batch form of queryByTaskId; rows of several tasks come back in one list, so group them by
     * taskId.
     */
    List<GroupInviteRoom> queryByTaskIds(@Param("taskIds") Collection<Long> taskIds);
}
