/*
 * Data access for call_task. It provides the paged task list with its count, and a paged walk over
 * a merchant's voice tasks that still have pending details. queryUnfinishedVoiceTaskCount gives
 * the total for sizing that walk's pages.
 */
package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.call.dto.CallTaskQueryParams;
import com.syrizo.scrm.dal.call.entity.CallTask;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CallTaskMapper extends Mapper<CallTask> {

    /** 商户的外呼任务（带创建人名），新的在前，按 pageDto 分页 */
    List<CallTask> queryList(CallTaskQueryParams params);

    int queryCount(CallTaskQueryParams params);

    /** 商户下还有待执行明细的语音外呼任务数 */
    int queryUnfinishedVoiceTaskCount(@Param("bizId") Long bizId);

    /** 商户下还有待执行明细的语音外呼任务，按 id 排序分页 */
    List<CallTask> queryListByUnfinishedVoiceTask(@Param("bizId") Long bizId, @Param("pageSize") int pageSize,
                                                  @Param("offset") int offset);
}
