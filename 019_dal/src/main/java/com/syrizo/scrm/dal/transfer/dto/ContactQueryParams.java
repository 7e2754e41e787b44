/*
 * Shared filter for contact queries, passed whole to five select and count methods across
 * DimissionAllocateRecordMapper and DimissionWeworkUserCustomerMapper. Single-value and collection
 * forms sit side by side, for example weworkUserNum and weworkUserNums. Paging is a raw offset and
 * pageSize.
 */
package com.syrizo.scrm.dal.transfer.dto;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

/**
 * 客户（好友关系）查询条件
 */
@Data
public class ContactQueryParams {
    private String corpId;
    private String weworkUserId;
    private String weworkUserNum;
    /**
     * Collection form of weworkUserNum, so one query can cover many members.
     */
    private Collection<String> weworkUserNums;
    private String takeoverUserId;
    private String takeoverUserNum;
    private Collection<String> takeoverUserIds;
    private Collection<String> contactIds;
    private Collection<String> tagIds;
    private Long channelId;
    private String query;
    private Integer status;
    private Integer targetType;
    private Date startTime;
    private Date endTime;
    /**
     * The allocation-time range has its own pair, separate from startTime and endTime.
     */
    private Date allocStartTime;
    private Date allocEndTime;
    private Integer offset;
    private Integer pageSize;
}
