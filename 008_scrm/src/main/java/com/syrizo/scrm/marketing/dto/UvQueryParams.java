/*
 * Filters one plan's visitor details by channel and by time range, with paging.
 */
package com.syrizo.scrm.marketing.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

/**
 * 计划访客明细查询
 */
@Data
public class UvQueryParams {
    /** 计划编号 */
    private String id;

    /** 渠道编号，-1 不限 */
    private String channelId;

    private Date startTime;

    private Date endTime;

    private PageDto pageDto;
}
