/*
 * Declares the single entry point that runs a stored tag-attach task by its id.
 */
package com.syrizo.scrm.wework.contacttag.service;

public interface HandleAttachTagTaskService {
    /**
     * 执行任务
     */
    void handleTask(Long taskId);
}
