/*
 * Query for a customer's activity trail, filtered by business id, customer number, time range and
 * trail types, with paging.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 客户动态轨迹查询：轨迹类型为空时查全部类型
 */
@Data
public class CustomerRouteInfoReqDto {
    private Long bizId;
    private String customerNum;
    private Date startTime;
    private Date endTime;
    /** {@link cn.mirevo.customer.center.enums.CustomerRouteType} 的值 */
    private List<Integer> routeTypes;
    /**
     * Paging for the trail results.
     */
    private PageDto pageDto;
}
