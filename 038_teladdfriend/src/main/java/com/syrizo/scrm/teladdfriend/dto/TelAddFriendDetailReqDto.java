/*
 * Query filters for listing the subtasks of a phone-number friend-add task by parent task number,
 * name, creation time range, free-text query, status and room-join flag, with paging.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Objects;

import lombok.Data;

/**
 * 通过手机号添加好友明细查询入参
 *
 */
@Data
public class TelAddFriendDetailReqDto {

    /**
     * 父任务唯一编号
     * */
    private String taskNum;

    /**
     * 子任务名称
     * */
    private String taskName;
    /**
     * 任务创建开始时间
     * */
    private Date beginCreateTime;

    /**
     * 任务创建结束时间
     * */
    private Date endCreateTime;

    /**
     * 查询参数
     * */
    private String query;
    /**
     * 子任务状态
     * */
    private Integer status;
    /**
     * 是否加群
     * */
    private Integer isJoinRoom;
    /**
     * 分页参数
     * */
    private PageDto pageDto;

    /**
     * Only pageDto is required; every filter field may be null.
     */
    public void validate(){
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页参数不能为空");
    }


}
