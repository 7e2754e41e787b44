package com.syrizo.scrm.dal.groupsend.dto;

import lombok.Data;

/**
 * 一个群发任务（或一个 SOP）下群发明细按发送状态的计数；id 为任务 id（按 SOP 统计时为 SOP id）。
 * queryEveryStatusCountByTaskIds 每个状态各计各的；queryStatusByTaskIds / queryStatusBySopIds 为页面的三个档：
 * tobeSendCount 含发送中，expireCount 含发送失败（此时 sendingCount、failCount 为 0）。
 */
@Data
public class Id2StatusCount {
    private Long id;

    /** 全部明细数 */
    private Integer allCount = 0;

    /**
     * Every counter starts at 0, so a bucket the query does not fill reads 0 rather than null.
     */
    private Integer tobeSendCount = 0;

    private Integer sendingCount = 0;

    /** 已发送 */
    private Integer finishedCount = 0;

    private Integer failCount = 0;

    private Integer expireCount = 0;
}
