package com.syrizo.scrm.follow.record.dto;

import lombok.Data;

/**
 * <p>
 * 阶段请求dto
 * </p>
 *
 */
@Data
public class StageReqDto {

    /**
     * 阶段id
     */
    private Long stageId;

    /**
     * 阶段类型
     */
    private Integer type;

    /**
     * 阶段原因id
     */
    private Long stageReasonId;
}
