package com.syrizo.scrm.sop.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>
 * SOP策略启用/停用
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SopEnableReq extends SopBaseReq {

    /**
     * 是否启用 0:停用 1:启用
     */
    private Integer isEnable;

}
