/*
 * Request to turn a user's setting on or off; validate throws IllegalArgumentException on a blank
 * user id or an isEnabled value other than 0 or 1.
 */
package com.syrizo.scrm.addfriend.dto.req;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class EnableReq {
    private String weworkUserId;
    private Integer isEnabled;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId), "weworkUserId is empty");
        // Must run before the range check, because comparing a null Integer with 0 unboxes it and
        // would throw NullPointerException.
        Preconditions.checkArgument(isEnabled != null, "isEnabled is null");
        Preconditions.checkArgument(isEnabled == 0 || isEnabled == 1, "isEnabled must be 0 or 1");
    }
}
