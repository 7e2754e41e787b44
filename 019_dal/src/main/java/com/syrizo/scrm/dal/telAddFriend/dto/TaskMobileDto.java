/*
 * Filter for one member's phone numbers within a task, paged by raw values.
 */
package com.syrizo.scrm.dal.telAddFriend.dto;

import lombok.Data;

/**
 * 一个员工在任务中的手机号分页查询条件
 */
@Data
public class TaskMobileDto {
    private Long bizId;
    private String taskNum;
    private String weworkUserNum;
    private Integer status;
    /**
     * offset and pageSize are plain row values, not a PageDto, so the caller computes offset
     * itself.
     */
    private Integer offset;
    private Integer pageSize;
}
