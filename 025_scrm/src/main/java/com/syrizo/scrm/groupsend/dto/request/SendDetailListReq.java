/*
 * Holds the filters and paging for listing one task's send details, and validate both checks and
 * normalises the request.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.SendStatus;

import lombok.Data;

@Data
public class SendDetailListReq {

    /**
     * 任务id
     */
    private Long taskId;

    /**
     * 员工编号
     */
    private String weworkUserNum;

    /**
     * 发送情况
     * @see com.syrizo.scrm.common.enums.SendStatus
     */
    private Integer sendStatus;

    /**
     * 分页信息
     */
    private PageDto pageDto;



    public void validate () {
        Preconditions.checkArgument(taskId != null, "taskId不能为空");
        // validate changes this object: a null sendStatus becomes TO_BE_SEND, so reading the field
        // before validate runs can still give null.
        if (sendStatus == null) {
            this.sendStatus = SendStatus.TO_BE_SEND.getValue();
        }
    }
}
