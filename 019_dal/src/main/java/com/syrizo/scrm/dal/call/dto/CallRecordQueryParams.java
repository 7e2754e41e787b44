/*
 * Filter bean for call-record queries: bizId, a phone list and a PageDto for paging, plus optional
 * outbound-call fields.
 */
package com.syrizo.scrm.dal.call.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 通话记录查询条件：商户下客户手机号的通话
 */
@Data
public class CallRecordQueryParams {
    private Long bizId;
    private List<String> phones;
    private PageDto pageDto;

    /** 以下供外呼部分的查询；为空的条件不参与查询 */
    private Long userId;
    private Collection<Long> userIds;
    /** 员工编号 */
    private String memberUserId;
    private Long detailId;
    private Integer status;
    private Integer type;
    private Integer userType;
    private String customerPhone;
    private String middlePhone;
    /**
     * Lower bound on call duration, paired with callDurationMax as the upper bound.
     */
    private Long callDurationMin;
    private Long callDurationMax;
    /** 创建时间下限（含） */
    private Date startDate;
    /** 创建时间上限（含） */
    private Date endDate;
}
