/*
 * Names a group-send task and a staff member for a reminder request. validate requires only
 * taskNum, so weworkUserNum may be blank.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class RemindWeworkUserReq {
    /**
     * 群发任务编号
     */
    private String taskNum;
    /**
     * 员工编号
     */
    private String weworkUserNum;

    public void validate () {
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "群发任务不能为空");
    }
}
