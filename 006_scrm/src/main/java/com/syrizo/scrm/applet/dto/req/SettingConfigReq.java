/*
 * Saves a config payload as a string under an integer type. validate() checks that type is
 * non-null before checking that data is non-blank.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class SettingConfigReq {
    private String data;
    private Integer type;

    public void validate() {
        Preconditions.checkArgument(type != null, "type不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(data), "data不能为空");
    }
}
