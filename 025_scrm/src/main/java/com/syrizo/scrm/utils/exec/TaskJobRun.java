/*
 * Wraps the runnable of one step; TaskJobExecutor calls it in list order.
 */
package com.syrizo.scrm.utils.exec;

/**
 * 任务作业中的一步：包着一个 {@link ITaskRunnable}，执行时它抛出的异常不影响后面的步骤
 */
public class TaskJobRun {
    private final ITaskRunnable runnable;

    public TaskJobRun(ITaskRunnable runnable) {
        this.runnable = runnable;
    }

    public ITaskRunnable getRunnable() {
        return runnable;
    }
}
