/*
 * Row type returned by CallTaskDetailMapper.selectDetailByTaskId. Its count method,
 * selectDetailCountByTaskId, takes the same CallTaskQueryId filter.
 */
package com.syrizo.scrm.dal.call.dto;

import java.util.Date;

import lombok.Data;

/**
 * 外呼任务的一条明细, 带上它最近一次呼叫的结果
 */
@Data
public class CallTaskQueryResp {
    private Long id;

    private String name;

    private String mobile;

    /** 执行员工 */
    private Long runUserId;

    /** 最近一次呼叫的状态, 未呼叫时为空 */
    private Integer status;

    private Integer callDuration;

    private String voiceUrl;

    private Date callTime;
}
