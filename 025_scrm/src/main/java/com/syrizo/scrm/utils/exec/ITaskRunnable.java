package com.syrizo.scrm.utils.exec;

/**
 * 一个任务作业里的一步，由 {@link TaskJobExecutor} 在作业所属的执行通道里按顺序执行
 */
public interface ITaskRunnable extends Runnable {
}
