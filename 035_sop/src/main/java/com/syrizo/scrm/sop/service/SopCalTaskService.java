package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.marketing.entity.SopCalTaskDetail;
import com.syrizo.scrm.sop.dto.CallSopCalcTaskReq;

import java.util.List;

/**
 * SOP 阶段圈客计算任务
 */
public interface SopCalTaskService {

    /** 提交一个阶段的圈客计算, 返回结果的 requestId */
    String callSopCalTask(CallSopCalcTaskReq req);

    /** 按阶段的条件拆出任务明细(未保存) */
    List<SopCalTaskDetail> splitTaskDetail(Long taskId);

    /** 重新开始待执行的任务 */
    void retrySopCalTask();

    /** 计算任务的状态; 未知的 requestId 返回 null */
    OperatorResultStatus queryStatus(String requestId);
}
