/*
 * Filter bean for the task and task-detail queries of CallTaskMapper and CallTaskDetailMapper. Any
 * field left empty drops its condition, so one object can serve both a list call and its count
 * call.
 */
package com.syrizo.scrm.dal.call.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 外呼任务、任务明细的查询条件；为空的条件不参与查询
 */
@Data
public class CallTaskQueryParams {
    private Long bizId;

    private Long callTaskId;

    private List<Long> callTaskIds;

    /** 创建时间下限（含） */
    private Date startDate;

    /** 创建时间上限（含） */
    private Date endDate;

    /** 任务名或客户名、手机号包含的文字 */
    private String query;

    /** 任务是否完成：1 进度 100，0 未完成 */
    private Integer completed;

    /** 明细是否已呼叫：1 已呼，0 未呼 */
    private Integer called;

    private String source;

    /** 任务类型，见 CallTypeEnum */
    private Integer type;

    private Integer fkType;

    /** 明细执行人（员工编号） */
    private String memberUserId;

    /** 员工编号 */
    private String userId;

    /** 明细最后呼叫状态 */
    private Integer callStatus;

    /** 执行人 id */
    private Collection<Long> userIds;

    /** 明细执行人 id */
    private Collection<Long> memberIds;

    /** 计划完成时间下限 */
    private Date planCompleteStartTime;

    /** 计划完成时间上限 */
    private Date planCompleteEndTime;

    /** 1：只查未完成的任务 */
    private Integer queryType;

    /**
     * Paging for the list queries. The matching count methods take the same object, so keep the
     * other filters identical between the two calls or the total will not match the pages.
     */
    private PageDto pageDto;
}
