/*
 * Query for one member's contact statistics over a date window; checkParams() must pass before the
 * dates are used.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.google.common.base.Preconditions;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 单个成员的联系客户统计查询
 */
@Data
public class ContactStatisticParams {

    /** 成员编号 */
    private String weworkUserId;

    private Date startTime;

    private Date endTime;

    /**
     * The null check runs first so that startTime.after cannot throw a NullPointerException. Equal
     * start and end pass, since only a start strictly after the end fails.
     */
    public void checkParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "成员不能为空");
        Preconditions.checkArgument(startTime != null && endTime != null, "开始时间和结束时间不能为空");
        Preconditions.checkArgument(!startTime.after(endTime), "开始时间不能晚于结束时间");
    }
}
