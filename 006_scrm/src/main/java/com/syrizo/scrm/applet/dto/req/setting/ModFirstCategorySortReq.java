/*
 * Holds the first-level category ids to sort. validate() rejects a null or empty list but not
 * blank entries.
 */
package com.syrizo.scrm.applet.dto.req.setting;

import com.google.common.base.Preconditions;
import org.apache.commons.collections4.CollectionUtils;

import java.util.List;

import lombok.Data;

@Data
public class ModFirstCategorySortReq {
    private List<String> firstCategoryIds;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(firstCategoryIds), "firstCategoryIds不能为空");
    }
}
