/*
 * Identifies one customer's step update within an SOP batch: the SOP, stage content, user and
 * customer, and the template times entry whose order becomes the new step.
 */
package com.syrizo.scrm.dal.marketing.dto.sop;

import lombok.Data;

/**
 * 客户在 SOP 阶段中执行完一个模板次数的任务后, 把其 tmpStep 推进到该次数的顺序值
 */
@Data
public class SopFinalCustomerBatchUpdateDto {
    private Long sopId;

    private Long sopContentId;

    private Long userId;

    /** 客户编号 */
    private String customerId;

    private Long sopTaskTemplateId;

    /**
     * Times entry whose order value is written as the new step.
     */
    private Long sopTaskTemplateTimesId;
}
