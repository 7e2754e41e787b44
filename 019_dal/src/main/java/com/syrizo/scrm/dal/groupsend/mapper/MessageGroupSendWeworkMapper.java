/*
 * Declares MyBatis access for a task's send members. It covers bulk insert, per-task counts and
 * paged lists, marking members as sent, and a member-number-to-status map. Bulk insert goes
 * through the batchInsert default, which stops a null or empty list before insertRows is called.
 * Basic CRUD comes from the generic Mapper.
 */
package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.groupsend.dto.GroupSendWeworkDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendWework;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 群发任务的发送成员（message_group_send_wework）。各查询只取未删除的行。
 */
public interface MessageGroupSendWeworkMapper extends Mapper<MessageGroupSendWework> {

    /** 批量插入；空列表不插 */
    default int batchInsert(List<MessageGroupSendWework> list) {
        // Returns 0 on a null or empty list, so insertRows only runs when there is at least one
        // row. For example, an empty list gives 0 with no database call.
        return list == null || list.isEmpty() ? 0 : insertRows(list);
    }

    /**
     * Raw multi-row insert. Call it through batchInsert so that a null or empty list is caught
     * first.
     */
    int insertRows(@Param("list") List<MessageGroupSendWework> list);

    /** 删除任务的全部发送成员（物理删除） */
    int deleteByTaskId(@Param("taskId") Long taskId);

    /** 把各任务的这名发送成员记为已发送，写入发送时间 */
    int batchUpdateSendStatusToAlreadySend(@Param("list") List<GroupSendWeworkDto> list);

    /** 任务的发送成员数；sendStatus 为 null 时不限状态 */
    int countByTaskId(@Param("taskId") Long taskId, @Param("sendStatus") Integer sendStatus);

    /** 任务的发送成员，可按状态、成员筛，按 pageDto 分页 */
    List<MessageGroupSendWework> selectByTaskId(@Param("taskId") Long taskId, @Param("sendStatus") Integer sendStatus,
                                                @Param("weworkUserNum") String weworkUserNum, @Param("pageDto") PageDto pageDto);

    /** 任务中这些成员（null 不限）的发送记录，可按状态筛，按 pageDto 分页 */
    List<MessageGroupSendWework> queryListByParams(@Param("taskId") Long taskId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                                                   @Param("sendStatus") Integer sendStatus, @Param("pageDto") PageDto pageDto);

    /**
     * Total for queryListByParams with the same filters and no pageDto. A null weworkUserNums or
     * sendStatus leaves that filter off.
     */
    int queryCountByParams(@Param("taskId") Long taskId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                           @Param("sendStatus") Integer sendStatus);

    /** 发送成员编号 -> 发送状态 */
    @MapF2F
    Map<String, Integer> querySendWeworkNumSendStatusByTaskId(@Param("taskId") Long taskId);
}
