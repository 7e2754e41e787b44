/*
 * Serializable customer stage entry holding id, display name, stored value and a type code.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户阶段
 */
@Data
public class StageDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String stageName;

    private String stageValue;

    private Integer type;
}
