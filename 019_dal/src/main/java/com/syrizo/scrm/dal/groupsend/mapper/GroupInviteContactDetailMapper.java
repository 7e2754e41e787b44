/*
 * Adds custom queries over invited-customer details to tk.mybatis's generic Mapper. These cover a
 * batch insert, single and batch send and join counts, a paged listing, the join-status and
 * reminder lookups, and a bulk join-status update. Batch counts come back as maps keyed by task id
 * or msg id.
 */
package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteContactDetailDto;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteContactJoinStatusDto;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteContactQuery;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteRemindDto;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteContactDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 邀请进群任务的客户明细（group_invite_contact_detail）。
 * 已发送数为对应群发明细已发送的客户数，入群数为入群状态为已入群的客户数。
 */
public interface GroupInviteContactDetailMapper extends Mapper<GroupInviteContactDetail> {

    /**
     * Inserts all given details together and returns the count MyBatis reports.
     */
    int batchInsert(@Param("list") List<GroupInviteContactDetail> list);

    /**
     * Single-task form of getSendCountByTaskIds, returned as a plain int.
     */
    int getSendCountByTaskId(@Param("taskId") Long taskId);

    /** 任务 id -> 已发送数；没有客户明细的任务不在其中 */
    @MapF2F
    Map<Long, Integer> getSendCountByTaskIds(@Param("taskIds") Collection<Long> taskIds);

    /**
     * Single-task form of getJoinCountByTaskIds.
     */
    int getJoinCountByTaskId(@Param("taskId") Long taskId);

    /**
     * Maps task id to join count for several tasks at once.
     */
    @MapF2F
    Map<Long, Integer> getJoinCountByTaskIds(@Param("taskIds") Collection<Long> taskIds);

    /** 群发任务 id（msgId） -> 入群数 */
    @MapF2F
    Map<Long, Integer> getJoinCountByMsgIds(@Param("msgIds") Collection<Long> msgIds);

    /**
     * Counts rows for the same filters that queryList pages through, giving the total for paging.
     */
    int queryCount(GroupInviteContactQuery query);

    /** 客户明细带客户、成员信息与群发明细的群发方式、发送状态，按 id，按 pageDto 分页 */
    List<GroupInviteContactDetailDto> queryList(GroupInviteContactQuery query);

    /** 任务中未进群的客户明细与客户在目标群里的入群、退群时间 */
    List<GroupInviteContactJoinStatusDto> queryJoinStatusByTaskId(@Param("taskId") Long taskId);

    /** 这些群发（msgId）中群发明细还没发送的客户 */
    List<GroupInviteRemindDto> queryRemindByTaskId(@Param("taskId") Long taskId, @Param("msgIds") Collection<Long> msgIds);

    /**
     * Sets joinStatus on the listed detail ids along with operatorId; returns the number of rows
     * updated.
     */
    int updateJoinStatusByIds(@Param("ids") Collection<Long> ids, @Param("joinStatus") int joinStatus, @Param("operatorId") Long operatorId);
}
