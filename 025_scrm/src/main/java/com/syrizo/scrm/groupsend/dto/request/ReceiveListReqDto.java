/*
 * Holds the filters and paging for a listing of one group-send task, filterable by owner name and
 * chatroom name. validateParams applies the same rules as the owner list request, and leaves
 * chatroomName and ownerName unchecked.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.SendStatus;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ReceiveListReqDto {
    /**
     * 群发任务id
     */
    private String taskNum;

    /**
     * 发送状态
     * @see com.syrizo.scrm.common.enums.SendStatus
     */
    private Integer sendStatus;

    /**
     * 员工企微账号名称模糊查询
     */
    private String ownerName;

    /**
     * 群聊名称模糊查询
     */
    private String chatroomName;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * Checks run in order and stop at the first failure, so a request missing both taskNum and
     * pageDto reports only the task id message.
     */
    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "任务id不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto) , "分页对象不能为空");
        if (sendStatus != null ){
            Preconditions.checkArgument(SendStatus.TO_BE_SEND.getValue() == sendStatus || SendStatus.ALREADY_SEND.getValue() == sendStatus, "发送状态值不合法");
        }
    }
}
