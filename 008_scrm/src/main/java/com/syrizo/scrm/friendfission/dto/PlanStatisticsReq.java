/*
 * Base filter for fission plan statistics: plan id, optional time range and paging; validate is
 * overridden by ContactHelpDetailReq.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 裂变活动统计的查询参数
 */
@Data
public class PlanStatisticsReq {
    /** 活动唯一编码 */
    private String id;
    /** 开始时间 */
    private Date startTime;
    /** 结束时间 */
    private Date endTime;
    /** 分页 */
    private PageDto pageDto;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "活动唯一标识不能为空");
        // Either bound may be null and the check passes; only both present with start after end
        // fails.
        Preconditions.checkArgument(Objects.isNull(startTime) || Objects.isNull(endTime) || !startTime.after(endTime),
                "开始时间不能晚于结束时间");
    }
}
