/*
 * Data access for call_task_detail. It covers detail lists for a task, bulk insert, voice-task
 * updates, per-executor and per-task summaries, soft deletion by criteria, per-task count maps,
 * and the detail-with-latest-call view. The summary queries return CallTaskDetail rows whose
 * @Transient count fields carry the totals. Paged lists pair with count methods that take the same
 * parameter object: queryList with queryCount, taskDetail with taskDetailCount, and
 * selectDetailByTaskId with selectDetailCountByTaskId.
 */
package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.call.dto.CallTaskQueryId;
import com.syrizo.scrm.dal.call.dto.CallTaskQueryParams;
import com.syrizo.scrm.dal.call.dto.CallTaskQueryResp;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.entity.CallTaskDetailCriteria;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CallTaskDetailMapper extends Mapper<CallTaskDetail> {

    /** 任务的明细（客户），按 pageDto 分页 */
    List<CallTaskDetail> queryList(CallTaskQueryParams params);

    int queryCount(CallTaskQueryParams params);

    /** 任务下这些手机号的未删除明细 */
    List<CallTaskDetail> queryByTaskIdAndPhones(@Param("callTaskId") Long callTaskId, @Param("phones") List<String> phones);

    int batchInsert(@Param("list") List<CallTaskDetail> list);

    /** 再次加入语音外呼：状态、轮次、执行时间按各明细的值更新 */
    int batchUpdateByAgainAddVoiceTask(@Param("list") List<CallTaskDetail> list);

    /** 这些任务的待执行语音明细的执行时间推后一分钟 */
    int batchAddVoiceTaskExecuteTimeOneMinute(@Param("taskIds") List<Long> taskIds);

    /** 按执行人汇总任务明细：客户数、已呼数、接通数 */
    List<CallTaskDetail> taskDetail(CallTaskQueryParams params);

    int taskDetailCount(CallTaskQueryParams params);

    /**
     * Named after the three per-executor figures of taskDetail; each method returns one total for
     * the given filter.
     */
    int customerCount(CallTaskQueryParams params);

    int calledCount(CallTaskQueryParams params);

    int calledSuccessCount(CallTaskQueryParams params);

    /** 按任务汇总：客户数、已呼数、接通数、通话时长及语音外呼各状态数 */
    List<CallTaskDetail> taskDetailStatisticList(CallTaskQueryParams params);

    /** 逻辑删除符合条件的明细 */
    int deleteByFilter(CallTaskDetailCriteria criteria);

    /** 任务id -> 未删除明细数 */
    @MapF2F
    Map<Long, Integer> callTaskCount(@Param("bizId") Long bizId, @Param("taskIds") Collection<Long> taskIds);

    /** 任务id -> 已呼叫过的未删除明细数 */
    @MapF2F
    Map<Long, Integer> calledTaskCount(@Param("bizId") Long bizId, @Param("taskIds") Collection<Long> taskIds);

    /** 任务的明细, 带最近一次呼叫的结果, 按 pageDto 分页 */
    List<CallTaskQueryResp> selectDetailByTaskId(CallTaskQueryId query);

    int selectDetailCountByTaskId(CallTaskQueryId query);
}
