/*
 * Request filter for listing one task's per-user execution details, paged through a PageDto;
 * callers run valid() first so that the task id and task type are present.
 */
package com.syrizo.scrm.sop.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

@Data
public class SopUserDetailReq {

    /** 任务id{sopTaskId/timingTaskId/roomTaskId} */
    private Long fkId;

    /** 任务类型{1:sop任务 2:定时任务  3：群sop任务} */
    private Integer taskType;

    /** 执行状态{0未执行 1已执行} */
    private Integer runStatus;

    private String userId;

    /** 客户好友任务发送状态 0未执行 1成功 2:失败 */
    private Integer status;

    /** 分页 */
    private PageDto pageDto;

    /**
     * Throws IllegalArgumentException with the given message when fkId or taskType is null;
     * runStatus, userId, status and pageDto may stay null.
     */
    public void valid(){
        Preconditions.checkArgument(fkId != null, "任务id不能为空");
        Preconditions.checkArgument(taskType != null, "任务类型不能为空");
    }
}
