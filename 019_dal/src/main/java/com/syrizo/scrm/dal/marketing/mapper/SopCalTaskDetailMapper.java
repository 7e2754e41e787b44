package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.SopCalTaskDetail;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopCalTaskDetailMapper extends Mapper<SopCalTaskDetail> {
    int batchInsert(@Param("list") List<SopCalTaskDetail> list);

    /** 算子结果请求id 为 requestId 的未删除明细 */
    SopCalTaskDetail queryByRequestId(@Param("requestId") String requestId);

    /** 任务中 seq 不小于 seq 的第一条未删除明细 */
    SopCalTaskDetail queryLatestNeedMergeDetail(@Param("taskId") Long taskId, @Param("seq") Integer seq);

    /** 任务中 seq 最大的未删除明细的id */
    Long queryIdByTaskIdMaxSeq(@Param("taskId") Long taskId);

    /**
     * 状态在 statusList 中的未删除明细, 早的在前; hasRequestId 为 true 时只要已有算子结果请求id 的,
     * 为 false 时只要还没有的; limit 为空时不限
     */
    List<SopCalTaskDetail> queryByStatus(@Param("statusList") List<Integer> statusList, @Param("hasRequestId") Boolean hasRequestId, @Param("limit") Integer limit);

    /**
     * Marks every detail of the task deleted. That hides them from all the queries above, since
     * each reads only undeleted rows.
     */
    int logicDeleteByTaskId(@Param("taskId") Long taskId);
}
