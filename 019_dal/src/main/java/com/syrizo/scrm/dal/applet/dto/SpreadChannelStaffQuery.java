/*
 * Holds the filters and paging handed to a mapper statement; @Data generates its accessors.
 */
package com.syrizo.scrm.dal.applet.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 渠道推广码下员工推广码的分页查询条件
 */
@Data
public class SpreadChannelStaffQuery {
    private Long bizId;
    private Long materialId;
    private Collection<Long> spreadChannelIds;
    /**
     * This is a row offset, not a page number.
     */
    private Integer offset;
    private Integer pageSize;
}
