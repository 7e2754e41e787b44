package com.syrizo.scrm.dal.call.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 一个外呼任务的明细查询条件; 为 null 的条件不参与查询
 */
@Data
public class CallTaskQueryId {
    private Long bizId;

    /**
     * Task whose details are listed; a null value drops this condition, as with every field here.
     */
    private Long callTaskId;

    /** 执行员工 */
    private Long userId;

    /** 1: 未呼叫 2: 已呼叫 */
    private Integer runStatus;

    /** 呼叫结果状态 */
    private Integer status;

    private PageDto pageDto;
}
