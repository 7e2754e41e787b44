/*
 * Serializable stage ids before and after a change; either may be null.
 */
package com.syrizo.scrm.common.service.dto.req.followparam;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户阶段变更前后
 */
@Data
public class CustomerStageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long oldStageId;

    private Long newStageId;
}
