/*
 * Contract for scheduling and running SOP tasks. Scheduled jobs prepare and create tasks ahead of
 * time. A callback reports when a calculation is finished. Further hooks react to SOP lifecycle
 * events and recover calculations that stay stuck.
 */
package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.dal.marketing.entity.Sop;
import com.syrizo.scrm.dal.marketing.entity.SopContent;
import com.syrizo.scrm.dal.marketing.entity.SopUser;

import java.util.List;

/**
 * SOP 任务的调度与执行
 */
public interface SopTaskExecuteService {

    /** 定时: 为接下来要执行的模板任务提前圈客或生成任务明细; sopId 为空时处理全部启用的 SOP */
    void generateTasksInAdvance(Long sopId);

    /** 圈客计算完成的回调 */
    void calculateDone(String requestId);

    /** 定时: 把快到执行时间的任务明细创建成群发/短信/外呼/加好友任务; sopId 为空时处理全部 */
    void executeTasksInAdvance(Long sopId);

    /**
     * Takes only the SOP id.
     */
    void clearWhenSopDisabled(Long sopId);

    void startWhenSopEnabled(Long sopId);

    /**
     * Receives the SOP, its users and its content together in one call.
     */
    void doBusinessWhenSopCreated(Sop sop, List<SopUser> sopUsers, SopContent sopContent);

    /**
     * Takes a template id, not an SOP id.
     */
    void doBusinessWhenSopTemplateEdit(Long tmpId);

    /** 定时: 继续处理超时仍在计算中的圈客计算 */
    void continueExecuteWhenOccurError();
}
