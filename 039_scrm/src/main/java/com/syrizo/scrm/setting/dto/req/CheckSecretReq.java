package com.syrizo.scrm.setting.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * The module whose configuration is checked, numbered as in CheckSecretResp.
 */
@Data
public class CheckSecretReq {

    private Integer module;

    /**
     * A null module throws IllegalArgumentException. The value itself is not range-checked here.
     */
    public void validate() {
        Preconditions.checkArgument(module != null, "module为空");
    }
}
