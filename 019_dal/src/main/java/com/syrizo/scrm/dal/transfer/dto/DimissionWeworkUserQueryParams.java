/*
 * Filter for departed members, passed whole to DimissionWeworkUserMapper's list, count and sum
 * methods, with raw offset and pageSize paging.
 */
package com.syrizo.scrm.dal.transfer.dto;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

/**
 * 离职成员查询条件（成员唯一标识、离职时间范围、分页）
 */
@Data
public class DimissionWeworkUserQueryParams {
    private String corpId;
    private Collection<String> weworkUserNums;
    private Date startTime;
    private Date endTime;
    private Integer offset;
    private Integer pageSize;
}
