/*
 * Filters and offset paging for the room activity list.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Set;

import lombok.Data;

/**
 * 群活动列表的条件：为 null 的条件不参与；userIds 为创建人范围
 */
@Data
public class RoomPlanListQuery {
    private String corpId;
    private String name;
    private Integer codeType;
    private Integer isEnabled;
    /**
     * Rows to skip; limit caps the rows returned.
     */
    private Integer offset;
    private Integer limit;
    private Set<Long> userIds;
}
