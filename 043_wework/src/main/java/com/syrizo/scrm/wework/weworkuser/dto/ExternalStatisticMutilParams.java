/*
 * Statistics query that takes members and departments as comma-joined strings, plus a date window,
 * a dedupe type and paging that defaults to a new PageDto.
 */
package com.syrizo.scrm.wework.weworkuser.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

/**
 * 统计查询：成员编号、组织编号均为逗号分隔
 */
@Data
public class ExternalStatisticMutilParams {

    /** 成员编号，逗号分隔 */
    private String weworkUserIds;

    /** 组织编号，逗号分隔 */
    private String deptIds;

    private Date startTime;

    private Date endTime;

    /** 客户去重数据类型 */
    private Integer contactStatisticDataType;

    private PageDto pageDto = new PageDto();

    /**
     * Only the dates are checked: both id strings may be null or empty, and equal dates pass.
     */
    public void checkParams() {
        Preconditions.checkArgument(startTime != null && endTime != null, "开始时间和结束时间不能为空");
        Preconditions.checkArgument(!startTime.after(endTime), "开始时间不能晚于结束时间");
    }
}
