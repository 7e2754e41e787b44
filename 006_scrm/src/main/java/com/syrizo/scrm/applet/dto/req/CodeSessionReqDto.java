/*
 * Holds only a jsCode; validate() throws IllegalArgumentException if it is null, empty or blank.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class CodeSessionReqDto {
    private String jsCode;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(jsCode), "jsCode不能为空");
    }
}
