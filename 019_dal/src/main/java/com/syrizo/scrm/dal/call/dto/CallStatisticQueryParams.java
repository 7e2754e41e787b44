package com.syrizo.scrm.dal.call.dto;

import java.util.Collection;

import lombok.Data;

/**
 * 外呼统计的查询条件；为空的条件不参与查询
 */
@Data
public class CallStatisticQueryParams {
    /**
     * Business whose statistics are read; like every field here, a null value leaves this filter
     * out of the query.
     */
    private Long bizId;

    /** 统计的员工 */
    private Collection<Long> userIds;

    /** 呼入/呼出 */
    private Integer type;

    /** 外呼方式 */
    private Integer userType;

    /** 统计模式：1 按天，其他按员工 */
    private Integer mode;

    /** 统计日期下限 yyyy-MM-dd（含） */
    private String startDate;

    /** 统计日期上限 yyyy-MM-dd（含） */
    private String endDate;
}
