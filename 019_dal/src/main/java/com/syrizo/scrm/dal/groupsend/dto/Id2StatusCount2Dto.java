/*
 * Counters start at 0, so a bucket the query leaves unset reads as zero rather than null.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import lombok.Data;

/**
 * 一个关联业务（如 SOP，id 为 fk_task_id）下群发任务按任务发送状态的计数
 */
@Data
public class Id2StatusCount2Dto {
    private Long id;

    /** 全部任务数 */
    private Integer allCount = 0;

    /** 未开始发送的任务数（待查询、待发送） */
    private Integer tobeSendCount = 0;

    private Integer sendingCount = 0;

    /** 已结束的任务数（已发送、发送失败、已过期） */
    private Integer finishedCount = 0;
}
