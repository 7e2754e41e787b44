/*
 * Holds one paged request for per-member customer statistics: a merchant id, a start and end time,
 * the member userids to cover, and an offset with a page size.
 */
package com.syrizo.scrm.dal.wework.dto;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

/**
 * 成员客户统计的分页查询
 */
@Data
public class ContactStatisticDataQuery {

    private Long bizId;

    private Date startTime;

    private Date endTime;

    private Collection<String> weworkUserIds;

    private Integer offset;

    private Integer pageSize;
}
