/*
 * Deletes one category by id; validate() requires categoryId to be non-blank.
 */
package com.syrizo.scrm.applet.dto.req.setting;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class DelCategoryReq {
    private String categoryId;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(categoryId), "categoryId不能为空");
    }
}
