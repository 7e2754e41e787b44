/*
 * Carries a request to change a group-send task's status, identified by its task number. Call
 * validate before using it.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.TaskStatus;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
* @Description 修改任务状态请求信息
*/
@Data
public class EditTaskStatusReq {

    /**
     * 任务编号
     */
    private String taskNum;

    /**
     * 任务状态
     * @see TaskStatus
     */
    private Integer taskStatus;

    /**
     * 群发类型
     */
    private int fkType;

    /**
     * 对应的更细粒度任务Id
     */
    private Long fkTaskId;

    /**
     * Throws IllegalArgumentException on the first failed check. The null check on taskStatus runs
     * before the lookup, so TaskStatus.getType never receives null. fkType and fkTaskId are not
     * checked.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "taskNum为空");
        Preconditions.checkArgument(taskStatus != null, "修改任务状态为空");
        Preconditions.checkArgument(TaskStatus.getType(taskStatus) != null, "任务状态非法值");
    }
}
