/*
 * Filter for in-job allocation records, passed to InJobAllocateRecordMapper's list and count
 * methods, with raw paging.
 */
package com.syrizo.scrm.dal.transfer.dto;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

/**
 * 在职分配记录查询条件
 */
@Data
public class InJobAllocateQueryParams {
    private String corpId;
    private Collection<String> weworkUserNums;
    private String takeoverUserNum;
    private Collection<String> contactIds;
    /** 分配时间范围 */
    private Date startTime;
    /**
     * Closes the allocation-time range that startTime opens.
     */
    private Date endTime;
    private Integer offset;
    private Integer pageSize;
}
