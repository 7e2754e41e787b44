/*
 * Request to remind an account to add friends for a task. It carries the task number, the task
 * name and a picture URL.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class RemindToAddFriendReqDto {

    private String taskNum;
    private String picUrl;
    private String taskName;

    /**
     * Checks run in order, so the first null, empty or whitespace field raises
     * IllegalArgumentException with its own message.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "任务唯一标识不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(picUrl), "图片url不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(taskName), "任务名称不能为空");
    }
}
