/*
 * Customer count of one SOP stage.
 */
package com.syrizo.scrm.dal.marketing.dto.sop;

import lombok.Data;

/**
 * SOP 阶段的客户数
 */
@Data
public class SopStageCustomerDto {
    private Long sopId;

    private Long sopContentId;

    private Integer customerCount;
}
