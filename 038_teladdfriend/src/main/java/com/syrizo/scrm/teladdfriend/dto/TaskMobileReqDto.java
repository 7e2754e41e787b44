/*
 * Holds a query for one member's phone numbers in a task, rejects blank ids or a missing page
 * object, and maps itself to the data-layer query with a row offset.
 */
package com.syrizo.scrm.teladdfriend.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.telAddFriend.dto.TaskMobileDto;

import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class TaskMobileReqDto {
    private String taskNum;

    private String weworkUserNum;

    private Integer status;

    private PageDto pageDto;

    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(taskNum), "任务唯一标识不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum), "成员唯一标识不能为空");
        Preconditions.checkArgument(Objects.nonNull(pageDto), "分页对象不能为空");
    }

    /**
     * Run validateParams first, since a null pageDto throws NullPointerException here.
     */
    public TaskMobileDto convert2TaskMobileDto(){
        TaskMobileDto taskMobileDto = new TaskMobileDto();
        taskMobileDto.setTaskNum(taskNum);
        taskMobileDto.setWeworkUserNum(weworkUserNum);
        taskMobileDto.setStatus(status);
        taskMobileDto.setPageSize(pageDto.getPageSize());
        // Pages start at 1: pageNum 3 with pageSize 20 gives offset (3-1)*20 = 40.
        taskMobileDto.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
        return taskMobileDto;
    }
}
