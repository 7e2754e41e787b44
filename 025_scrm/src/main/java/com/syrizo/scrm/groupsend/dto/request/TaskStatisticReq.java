/*
 * Names the group-send task whose statistics are requested. validate throws
 * IllegalArgumentException when taskNum is null, empty or whitespace.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class TaskStatisticReq {
    /**
     * 群发任务编号
     */
    private String taskNum;

    public void validate () {
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "群发任务不能为空");
    }
}
