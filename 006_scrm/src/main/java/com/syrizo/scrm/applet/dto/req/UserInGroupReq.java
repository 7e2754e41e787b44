/*
 * Request keyed by a single num; validate() rejects null, empty or whitespace-only values.
 */
package com.syrizo.scrm.applet.dto.req;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class UserInGroupReq {
    private String num;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(num), "num不能为空");
    }
}
