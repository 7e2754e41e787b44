/*
 * Holds a nickname to check; validate() throws IllegalArgumentException when nickName is null,
 * empty or whitespace.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class CheckNameReq {
    private String nickName;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(nickName), "nickName不能为空");
    }
}
