package com.syrizo.scrm.follow.record.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * <p>
 * 阶段请求dto
 * </p>
 *
 */
@Data
public class StageReq implements Serializable {

    /**
     * 当前阶段id
     */
    private Long stageId;

    /**
     * 最终阶段id
     */
    private Long finalStageId;

    /**
     * 阶段原因id
     */
    private Long stageReasonId;
}
