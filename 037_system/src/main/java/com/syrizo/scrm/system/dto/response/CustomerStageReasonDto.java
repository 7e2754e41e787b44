/*
 * Pairs the text of a closing reason with its id.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

/**
 * 结束阶段的结束原因
 */
@Data
public class CustomerStageReasonDto {

    private Long stageReasonId;

    private String reason;
}
