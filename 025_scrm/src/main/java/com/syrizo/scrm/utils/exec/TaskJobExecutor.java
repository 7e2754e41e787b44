/*
 * Runs jobs through per-executor lanes kept in two static concurrent collections. LANES maps each
 * executor key to a single-thread executor, and PENDING holds the keys of queued or running jobs.
 * addTaskJob claims the key, finds or creates the lane, and submits one task that runs the steps
 * and then frees the key.
 */
package com.syrizo.scrm.utils.exec;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按执行者排队执行任务作业：每个执行者（如一个企微号）一条单线程通道，作业与作业中的步骤都按加入的顺序执行，
 * 不同执行者之间并行。同一执行者、同一种类、同一任务的作业还在排队或执行时，再加入的同样作业被忽略。
 */
public final class TaskJobExecutor {

    private static final Logger log = LoggerFactory.getLogger(TaskJobExecutor.class);

    /** 执行者 -> 它的执行通道 */
    private static final Map<String, ExecutorService> LANES = new ConcurrentHashMap<>();

    /** 排队或执行中的作业 */
    private static final Set<String> PENDING = ConcurrentHashMap.newKeySet();

    /**
     * The class has only static members, so no instances are made.
     */
    private TaskJobExecutor() {
    }

    /**
     * 把作业排进它的执行者的通道；已有同样的作业在排队或执行时返回 false
     */
    public static boolean addTaskJob(TaskJob taskJob) {
        // Dedup key, for example GROUPSEND:acct1:42. Jobs with equal type, executor and task id
        // count as the same job even when their steps differ.
        String key = taskJob.getType() + ":" + taskJob.getExecutorKey() + ":" + taskJob.getTaskId();
        // add on a concurrent key set is atomic, so of two racing callers only one gets true.
        if (!PENDING.add(key)) {
            log.info("task job is already queued, key={}", key);
            return false;
        }
        // computeIfAbsent creates at most one lane per key. String.valueOf turns a null executor
        // key into "null", so all such jobs share one lane. Daemon threads do not keep the JVM
        // alive.
        ExecutorService lane = LANES.computeIfAbsent(String.valueOf(taskJob.getExecutorKey()), k -> Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "task-job-" + k);
            thread.setDaemon(true);
            return thread;
        }));
        lane.execute(() -> {
            try {
                if (taskJob.getRuns() != null) {
                    for (TaskJobRun run : taskJob.getRuns()) {
                        try {
                            run.getRunnable().run();
                        } catch (RuntimeException e) {
                            log.error("task job step failed, key={}", key, e);
                        }
                    }
                }
            } finally {
                // The key is freed only after every step. A duplicate added while the job runs is
                // refused; one added afterwards is accepted.
                PENDING.remove(key);
            }
        });
        return true;
    }
}
