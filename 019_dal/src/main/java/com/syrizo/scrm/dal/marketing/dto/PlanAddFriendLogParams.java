/*
 * Filters and paging for a plan's friend-add details, scoped by business and corp.
 */
package com.syrizo.scrm.dal.marketing.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;

import lombok.Data;

/**
 * 计划加好友明细的查询条件；channelId 为 -1 或 null 时不限渠道
 */
@Data
public class PlanAddFriendLogParams {
    private Long bizId;

    private String corpId;

    private Long planId;

    private Long channelId;

    /**
     * Start of the add-time range, paired with endTime.
     */
    private Date startTime;

    private Date endTime;

    /** 客户名模糊匹配 */
    private String query;

    /**
     * Member to restrict to.
     */
    private String weworkUserNum;

    /**
     * Page to return.
     */
    private PageDto pageDto;
}
