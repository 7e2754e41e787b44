package com.syrizo.scrm.utils.exec;

/**
 * 任务作业的种类
 */
public enum TaskJobType {
    /** 会员号群发：一个企微号发给一个群发任务中的各个对象 */
    GROUPSEND
}
