/*
 * List-based form of the statistics filter, with a date window that checkParams() validates.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 客户和客户群统计查询：按成员编号或组织 id 过滤
 */
@Data
public class ExternalStatisticParams {

    /** 成员编号 */
    private List<String> weworkUserIds;

    /** 组织 id */
    private List<Long> deptIds;

    private Date startTime;

    private Date endTime;

    /**
     * The member and department lists are not checked, so either may be null. The date comparison
     * runs after the null check, so it never meets a null.
     */
    public void checkParams() {
        Preconditions.checkArgument(startTime != null && endTime != null, "开始时间和结束时间不能为空");
        Preconditions.checkArgument(!startTime.after(endTime), "开始时间不能晚于结束时间");
    }
}
