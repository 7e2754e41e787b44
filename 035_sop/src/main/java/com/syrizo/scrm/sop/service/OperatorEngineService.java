package com.syrizo.scrm.sop.service;

/**
 * 圈客计算引擎: 把计算任务按条件拆成明细, 逐个调用算子, 按顺序合并各算子的结果
 */
public interface OperatorEngineService {

    /** 开始一个待执行的计算任务 */
    void startTask(Long taskId);

    /** 为一条待执行(或超时未回的)明细调用它的条件算子 */
    void callConditionOperator(Long taskDetailId);

    /** 把已完成的明细按顺序合并进任务结果, 全部合并后结束任务 */
    void updateTask(Long taskId);
}
