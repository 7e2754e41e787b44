/*
 * Export filter for one customer-update task's details, narrowed by type, mobile and handle
 * status.
 */
package com.syrizo.scrm.customerupdate.dto.req;

import lombok.Data;

/**
 * 客户更新任务明细导出的参数
 */
@Data
public class CuExportReq {

    /**
     * 任务编号
     */
    private String taskId;

    /**
     * 任务类型
     */
    private Integer taskType;

    /**
     * Mobile number used to narrow the exported details.
     */
    private String mobile;

    /**
     * 处理状态，空为全部
     */
    private Integer handleStatus;
}
