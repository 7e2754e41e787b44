/*
 * Declares MyBatis access to group-send details on top of tk.mybatis's generic Mapper. It covers
 * batch insert and filtered delete, lookups by task, request id or WeCom msgid, per-task and
 * per-SOP status counts, scans for due and expired details, and status updates. Several default
 * methods only forward to one underlying query, so changing that query changes every alias that
 * calls it.
 */
package com.syrizo.scrm.dal.groupsend.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.groupsend.dto.GroupSendMsgDto;
import com.syrizo.scrm.dal.groupsend.dto.Id2StatusCount;
import com.syrizo.scrm.dal.groupsend.dto.MinMaxDateDto;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetailCriteria;
import com.syrizo.scrm.dal.wework.dto.SendDetailDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 群发明细（message_group_send_detail）。各查询只取未删除的明细。
 */
public interface MessageGroupSendDetailMapper extends Mapper<MessageGroupSendDetail> {

    /**
     * Inserts all given details together; returns the count MyBatis reports.
     */
    int batchInsert(@Param("list") List<MessageGroupSendDetail> list);

    /** 按条件删除（物理删除） */
    int deleteByFilter(MessageGroupSendDetailCriteria criteria);

    /**
     * Bulk lookup by primary key.
     */
    List<MessageGroupSendDetail> queryByIds(@Param("ids") Collection<Long> ids);

    /**
     * Returns one row, so requestId must match at most one detail; MyBatis throws if the select
     * finds several.
     */
    MessageGroupSendDetail queryByRequestId(@Param("requestId") String requestId);

    /**
     * Returns every detail of a task by passing null for statuses, member and pageDto, which
     * leaves those filters and paging unset.
     */
    default List<MessageGroupSendDetail> selectByTaskId(Long taskId) {
        return queryByTaskId(taskId, null, null, null);
    }

    /**
     * Like selectByTaskId, but also takes bizId, so the lookup is tied to one business as well as
     * to the task.
     */
    List<MessageGroupSendDetail> getByTaskId(@Param("bizId") Long bizId, @Param("taskId") Long taskId);

    /** 任务有明细时为其中一条的 id，否则 null */
    Long existsTask(@Param("taskId") Long taskId);

    /** 任务中状态在 statuses 内的明细 */
    List<MessageGroupSendDetail> queryByTaskIdAndStatus(@Param("taskId") Long taskId, @Param("statuses") Collection<Integer> statuses);

    /**
     * Forwards unchanged to queryByTaskIdAndStatus. queryStatusByTaskIdAndStatus does the same, so
     * all three methods return identical rows.
     */
    default List<MessageGroupSendDetail> queryDetailListByTaskIdAndStatus(Long taskId, Collection<Integer> statuses) {
        return queryByTaskIdAndStatus(taskId, statuses);
    }

    /**
     * Same forwarding as queryDetailListByTaskIdAndStatus; despite its name it returns whole
     * detail rows.
     */
    default List<MessageGroupSendDetail> queryStatusByTaskIdAndStatus(Long taskId, Collection<Integer> statuses) {
        return queryByTaskIdAndStatus(taskId, statuses);
    }

    /** 任务的明细，可按状态、发送成员筛，按 pageDto 分页 */
    List<MessageGroupSendDetail> queryByTaskId(@Param("taskId") Long taskId, @Param("statuses") List<Integer> statuses,
                                               @Param("weworkUserNum") String weworkUserNum, @Param("pageDto") PageDto pageDto);

    /**
     * Counts what queryByTaskId returns for the same taskId, statuses and weworkUserNum, without
     * paging, so the two together give a total and its pages.
     */
    int queryCountByTaskId(@Param("taskId") Long taskId, @Param("statuses") List<Integer> statuses,
                           @Param("weworkUserNum") String weworkUserNum);

    /** 任务中一名成员要发的明细，可按状态筛，按 pageDto 分页 */
    default List<MessageGroupSendDetail> queryDetailListByTaskId(Long taskId, String weworkUserNum, List<Integer> statuses, PageDto pageDto) {
        // The argument order differs from queryByTaskId, which takes statuses before
        // weworkUserNum; keep this swap if either signature changes.
        return queryByTaskId(taskId, statuses, weworkUserNum, pageDto);
    }

    /**
     * Count counterpart of queryDetailListByTaskId with the same argument swap, so a total matches
     * the pages it lists.
     */
    default int queryDetailCountByTaskId(Long taskId, String weworkUserNum, List<Integer> statuses) {
        return queryCountByTaskId(taskId, statuses, weworkUserNum);
    }

    /** 每个任务中（可按成员、状态筛的）前 n 条明细 */
    List<MessageGroupSendDetail> queryTopNDetailInTask(@Param("taskIds") Collection<Long> taskIds, @Param("weworkUserNum") String weworkUserNum,
                                                       @Param("status") Integer status, @Param("n") int n);

    /** 任务的群发 msgid（去重） */
    Set<String> queryMsgIdsByTaskId(@Param("taskId") Long taskId);

    /** 任务的发送成员编号（去重） */
    Set<String> querySendWeworkUserNumsByTaskId(@Param("taskId") Long taskId);

    /** 任务 id -> 其发送成员编号（去重） */
    @MapF2L
    Map<Long, List<String>> queryWeworkUserNumByTaskIds(@Param("taskIds") Collection<Long> taskIds);

    /** 任务 id -> 最后一条明细的发送完成时间；没有发送完成的任务不在其中 */
    @MapF2F
    Map<Long, Date> queryTaskFinishTime(@Param("taskIds") Collection<Long> taskIds);

    /** 这些任务中未开始发送（待查询、待发送）的任务的明细 */
    List<MessageGroupSendDetail> queryNotStartTaskDetailsByTaskId(@Param("taskIds") Collection<Long> taskIds);

    /** 这些关联业务下未开始发送的任务的明细 */
    List<MessageGroupSendDetail> queryNotStartTaskDetailsByFk(@Param("fkIds") Collection<Long> fkIds, @Param("fkType") int fkType);

    /**
     * 每个任务一行，为页面的三档：tobeSendCount 含发送中，expireCount 含发送失败，sendingCount、failCount 为 0；
     * weworkUserNum、taskTypes 不为空时只数该成员、这些群发方式的明细
     */
    List<Id2StatusCount> queryStatusByTaskIds(@Param("taskIds") Collection<Long> taskIds, @Param("weworkUserNum") String weworkUserNum,
                                              @Param("taskTypes") List<Integer> taskTypes);

    /** 每个任务一行，各状态分开计数 */
    List<Id2StatusCount> queryEveryStatusCountByTaskIds(@Param("taskIds") Collection<Long> taskIds);

    /** 每个 SOP 一行（id 为 SOP id），三档计数同 queryStatusByTaskIds */
    List<Id2StatusCount> queryStatusBySopIds(@Param("sopIds") Collection<Long> sopIds);

    /** 任务明细的最早、最晚创建时间 */
    MinMaxDateDto queryMinMaxCreateTime(@Param("taskId") Long taskId);

    /** 到了发送时间、有这种群发方式、这个状态的明细的正常任务 id */
    List<Long> queryNeedSendTaskIds(@Param("taskType") int taskType, @Param("status") int status);

    /** 这些任务中这种群发方式的待发送明细 */
    List<MessageGroupSendDetail> queryNotSendSystemSendByTaskIds(@Param("taskIds") Collection<Long> taskIds, @Param("taskType") int taskType);

    /** 有到了发送时间的会员号群发待发送明细的企微号（数字 id） */
    List<String> queryNeedSendWeworkIds();

    /** 这些企微号（数字 id）到了发送时间的会员号群发待发送明细，带发送成员的 userid */
    List<SendDetailDto> queryWeworkNeedSendDetail(@Param("userDigitIds") Collection<String> userDigitIds);

    /** 企微号（数字 id） -> 时间段内发出（发送中、已发送）的这种接收方的会员号群发明细数 */
    @MapF2F
    Map<String, Integer> querySendCountToday(@Param("receiveType") int receiveType, @Param("userDigitIds") Collection<String> userDigitIds,
                                             @Param("start") Date start, @Param("end") Date end);

    /** 明细 id -> 任务 id：系统发送（企业群发、会员号群发）的、过了截止时间仍未发完的明细 */
    @MapF2F
    Map<Long, Long> querySystemSendExpireIds(@Param("now") Date now);

    /** 这些任务中未发完（待查询、待发送、发送中）的明细 id */
    List<Long> queryExpireIdsByTaskIds(@Param("taskIds") Collection<Long> taskIds);

    /** 群发 msgid -> 任务 id：发送中、等企业微信结果的明细 */
    @MapF2F
    Map<String, Long> queryNotFinishedMsgId();

    /** 按 msgid + 发送成员 + 接收对象找到的明细 */
    List<MessageGroupSendDetail> queryByMsgDto(@Param("list") Collection<GroupSendMsgDto> list);

    /**
     * Forwards to queryByMsgDto and returns the rows that updateStatusAndCompleteTimeWithMsgId
     * would write for the same list.
     */
    default List<MessageGroupSendDetail> queryListByMsgIdAndSendReceive(Collection<GroupSendMsgDto> list) {
        return queryByMsgDto(list);
    }

    /** 按 msgid + 发送成员 + 接收对象把企业微信的发送结果写进一条明细 */
    int updateStatusAndCompleteTimeWithMsgIdOne(@Param("dto") GroupSendMsgDto dto);

    /** 逐条写入企业微信的发送结果，返回改到的明细数 */
    default int updateStatusAndCompleteTimeWithMsgId(List<GroupSendMsgDto> list) {
        // Sum of the rows changed by each dto: for three dtos that match 1, 0 and 2 details, the
        // method returns 3.
        int count = 0;
        // A null list writes nothing and returns 0; an empty list does the same through the loop.
        if (list != null) {
            for (GroupSendMsgDto dto : list) {
                // Runs one update per dto. An exception stops the loop, so later dtos stay
                // unwritten. Earlier ones stay written unless a surrounding transaction rolls them
                // back.
                count += updateStatusAndCompleteTimeWithMsgIdOne(dto);
            }
        }
        // A dto that matches no detail adds 0, so a result below the list size means some results
        // found no detail.
        return count;
    }

    /** 改状态；remark、msgId、contactStatus 为 null 时不改 */
    int updateStatusByIds(@Param("ids") Collection<Long> ids, @Param("status") int status, @Param("remark") String remark,
                          @Param("msgId") String msgId, @Param("contactStatus") Integer contactStatus);

    /** 记为失败：改状态、原因，发送完成时间记为现在 */
    int updateStatusAndSendTimeWhenFailByIds(@Param("ids") Collection<Long> ids, @Param("status") int status, @Param("remark") String remark);

    /** 记为发送完成：改状态，发送完成时间记为现在 */
    int updateSendCompleteByIds(@Param("ids") Collection<Long> ids, @Param("status") int status);

    /** 改群发方式；deadline 不为 null 时一并改截止时间 */
    int updateTaskTypeByIds(@Param("ids") Collection<Long> ids, @Param("taskType") int taskType, @Param("deadline") Date deadline);

    /** 重发：改状态与原因，清掉请求 id 与发送完成时间 */
    int resetDetailStatus(@Param("ids") Collection<Long> ids, @Param("status") int status, @Param("remark") String remark);

    /** 改一条群发 msgid 下的明细：status、contactStatus 为 null 时不改 */
    int updateSendDetailStatus(@Param("bizId") Long bizId, @Param("taskId") Long taskId, @Param("msgId") String msgId,
                               @Param("status") Integer status, @Param("remark") String remark,
                               @Param("contactStatus") Integer contactStatus, @Param("operatorId") Long operatorId);
}
