/*
 * Immutable job description for TaskJobExecutor. Type, executor key and task id together form its
 * dedup key, and the executor key also picks the lane. The constructor keeps the given list
 * reference as it is.
 */
package com.syrizo.scrm.utils.exec;

import java.util.List;

/**
 * 一个任务作业：某个业务任务（taskId）交给某个执行者（如一个企微号）依次执行的一组步骤
 */
public class TaskJob {
    private final Long taskId;

    private final TaskJobType type;

    /** 执行者；同一执行者的作业排队依次执行 */
    private final String executorKey;

    /**
     * Steps run in list order. If this is null, the executor runs nothing and only frees the key.
     */
    private final List<TaskJobRun> runs;

    public TaskJob(Long taskId, TaskJobType type, String executorKey, List<TaskJobRun> runs) {
        this.taskId = taskId;
        this.type = type;
        this.executorKey = executorKey;
        this.runs = runs;
    }

    public Long getTaskId() {
        return taskId;
    }

    public TaskJobType getType() {
        return type;
    }

    public String getExecutorKey() {
        return executorKey;
    }

    public List<TaskJobRun> getRuns() {
        return runs;
    }
}
