package com.syrizo.scrm.dal.groupsend.dto;

import lombok.Data;

/**
 * 一个关联业务（如 SOP）下群发任务按启用状态的计数
 */
@Data
public class FkTaskId2TaskStatusCountDto {
    /** 关联业务 id（fk_task_id） */
    private Long fkTaskId;

    /** 已启用的任务数 */
    private Integer enableCount = 0;

    /** 未结束（未发送完）的任务中已禁用的数 */
    private Integer bandCount = 0;

    /** 未结束（未发送完）的任务数；与 bandCount 相等且大于 0 时未结束的任务全被禁用了 */
    private Integer notEndBandCount = 0;
}
