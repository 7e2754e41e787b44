/*
 * Carries the filter and paging input for a plan list query: name, group, creation and update time
 * windows, creator and updater ids, type, user id and enabled state, with paging held in PageDto.
 */
package com.syrizo.scrm.marketing.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class MarketingListParams implements Serializable {
    private static final long serialVersionUID = 1872319669183541525L;

    /**
     * 计划名称
     */
    private String name;

    /**
     * 分组ids
     */
    private String groupId;

    /**
     * 创建开始时间
     */
    private Date createStartTime;

    /**
     * 创建结束时间
     */
    private Date createEndTime;

    /**
     * 创建人ID
     */
    private Long creatorId;

    /**
     * 更新开始时间
     */
    private Date updateStartTime;

    /**
     * 更新结束时间
     */
    private Date updateEndTime;

    /**
     * 更新人ID
     */
    private Long updateId;

    /**
     * 计划类型
     */
    private Integer type;

    /**
     * 员工id
     */
    private String weworkUserId;

    /**
     * 启用状态 启用禁用
     */
    private Integer isEnabled;

    /**
     * Paging settings are kept apart from the filter fields, each of which is an object type and
     * can be null.
     */
    private PageDto pageDto;
}
