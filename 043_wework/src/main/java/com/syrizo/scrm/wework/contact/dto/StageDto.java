/*
 * Data holder for a customer stage: id, name, value and type.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * 跟进记录中的客户阶段
 */
@Data
public class StageDto {
    private Long id;
    private String stageName;
    private String stageValue;
    private Integer type;
}
