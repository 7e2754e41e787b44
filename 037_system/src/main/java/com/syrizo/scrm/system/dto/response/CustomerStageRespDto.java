/*
 * Describes one customer stage: its ordering, whether it can be edited, and the reasons attached
 * to it.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 客户阶段
 */
@Data
public class CustomerStageRespDto {

    private Long id;

    /**
     * 1-跟进中 2-结束
     */
    private Integer type;

    private String stageName;

    private String stageValue;

    private Integer order;

    /**
     * 0-可修改 1-不可修改
     */
    private Integer unableMod;

    private List<CustomerStageReasonDto> reasons;
}
