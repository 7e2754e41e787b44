/*
 * Filter object shared by sms task and sms detail queries. pageDto carries the paging, and phones
 * and userIds are collections, so one query can match several recipients or creators at once.
 */
package com.syrizo.scrm.dal.sms.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

/**
 * 短信任务、短信明细的查询条件；为空的条件不参与查询
 */
@Data
public class SmsTaskQueryParams {
    private Long bizId;

    /** 任务编号 */
    private String taskNum;

    /** 明细发送状态 */
    private Integer status;

    /** 接收手机号 */
    private Collection<String> phones;

    /** 创建人 */
    private Collection<Long> userIds;

    /** 创建时间下限（含） */
    private Date startDate;

    /** 创建时间上限（含） */
    private Date endDate;

    private PageDto pageDto;
}
