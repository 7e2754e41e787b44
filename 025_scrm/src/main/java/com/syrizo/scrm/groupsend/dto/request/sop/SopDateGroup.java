/*
 * Holds one day's sub-tasks. validate fails on a null or empty list, then validates each sub-task
 * in list order, so the first invalid one stops the check.
 */
package com.syrizo.scrm.groupsend.dto.request.sop;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * sop中同一天的一组子任务
 * </p>
 */
@Data
public class SopDateGroup {
    /**
     * 日期
     */
    private Date date;

    /**
     * 当天的子任务
     */
    private List<SopContentAndTimeDto> taskList;

    /**
     * 参数校验：至少一个子任务，每个子任务各自校验
     */
    public void validate() {
        // This check runs first so that forEach below never runs on a null list.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(taskList), "子任务不能为空");
        taskList.forEach(a -> a.validate());
    }
}
