/*
 * Contract for the details of an SOP calculation task. Details are batch inserted, read by id or
 * by their result request id, updated, and merged in order through queryLatestNeedMergeDetail and
 * ifTaskFinish. They are retried in bulk and logically deleted per task.
 */
package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.dal.marketing.entity.SopCalTask;
import com.syrizo.scrm.dal.marketing.entity.SopCalTaskDetail;

import java.util.List;

/**
 * SOP 圈客计算任务明细
 */
public interface SopCalTaskDetailService {

    void batchInsertDetail(List<SopCalTaskDetail> list);

    SopCalTaskDetail queryById(Long id);

    void updateDetail(SopCalTaskDetail detail);

    SopCalTaskDetail queryByRequestId(String requestId);

    /** 任务中排在 lastTaskDetailId 之后、下一个要合并的明细 */
    SopCalTaskDetail queryLatestNeedMergeDetail(Long taskId, Long lastTaskDetailId);

    /** 任务的最后一条明细是否已合并 */
    boolean ifTaskFinish(SopCalTask task);

    /** 重新调度待执行的明细, 收取已结束的明细, 重新调度超时未回的明细 */
    void retrySopCalTaskDetail();

    /**
     * Takes a task id, not a detail id.
     */
    void logicDelete(Long taskId);
}
