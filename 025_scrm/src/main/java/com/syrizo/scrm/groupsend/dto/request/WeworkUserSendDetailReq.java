/*
 * Request to page through a group-send task's send details. Only the task number is checked, so
 * pageDto and sendStatus may be null.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 微信查看发送明细req
 */
@Data
public class WeworkUserSendDetailReq {

    /**
     * 任务号
     */
    private String taskNum;

    private PageDto pageDto;

    /**
     * 发送状态
     */
    private Integer sendStatus;

    /**
     * 参数校验
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(this.taskNum), "群发任务不能为空");
    }
}
