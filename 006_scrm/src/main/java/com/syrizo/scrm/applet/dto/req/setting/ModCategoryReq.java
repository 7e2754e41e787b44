/*
 * Renames a category. validate() checks categoryId before categoryName, so when both are blank
 * only the id error appears.
 */
package com.syrizo.scrm.applet.dto.req.setting;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;

import lombok.Data;

@Data
public class ModCategoryReq {
    private String categoryId;
    private String categoryName;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(categoryId), "categoryId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(categoryName), "categoryName不能为空");
    }
}
