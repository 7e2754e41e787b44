package com.syrizo.scrm.sop.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * <p>
 * sop策略阶段部分信息
 * </p>
 *
 */
@Data
public class SopStageDto implements Serializable {

    /**
     * 阶段名称
     */
    private String stageName;

    /**
     * 该阶段的客户数量
     */
    private Integer customerCount;

}
