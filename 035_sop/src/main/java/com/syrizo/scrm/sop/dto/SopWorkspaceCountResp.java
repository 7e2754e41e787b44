/*
 * Carries the SOP workspace task counts per state: waiting, executed, and overdue without
 * execution.
 */
package com.syrizo.scrm.sop.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * SOP 工作台各状态的任务数
 */
@Data
public class SopWorkspaceCountResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 待执行 */
    private Integer waitExecuteCount;
    /** 已执行 */
    private Integer executeCount;
    /** 超时未执行 */
    private Integer unexecuteCount;

}
