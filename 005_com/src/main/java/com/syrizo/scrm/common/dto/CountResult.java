package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 统计结果
 */
@Data
public class CountResult {
    /**
     * Counts start at 0 rather than null, so unset counts add and display as zero.
     */
    private Long totalCount = 0L;
    /** SOP 工作台: 外呼任务数 */
    private Long sopCallCount = 0L;
    /** SOP 工作台: 加好友任务数 */
    private Long sopAddWechatCount = 0L;
    /** SOP 工作台: 群发任务数 */
    private Long sopGSendCount = 0L;
}
