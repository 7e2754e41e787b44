/*
 * List filters for plans, covering name, state, type, time ranges, people and group, paged by
 * pageDto.
 */
package com.syrizo.scrm.dal.marketing.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 计划列表的查询条件；为 null 的条件不参与查询
 */
@Data
public class QueryPlanListParams {
    private Long bizId;

    private String corpId;

    /** 名称模糊匹配 */
    private String name;

    private Integer isEnabled;

    /**
     * Single plan type; typeList allows several types at once.
     */
    private Integer type;

    private List<Integer> typeList;

    /**
     * Start of the creation range, paired with createEndTime.
     */
    private Date createStartTime;

    private Date createEndTime;

    private Long creatorId;

    /**
     * Start of the update range, paired with updateEndTime.
     */
    private Date updateStartTime;

    private Date updateEndTime;

    private Long updateId;

    /** 分组里有这个成员的计划 */
    private String weworkUserNum;

    /** 这些人创建的计划 */
    private Collection<Long> userIds;

    /** 通用分组编号（common_group_rel） */
    private String groupNum;

    /**
     * Page to return.
     */
    private PageDto pageDto;
}
