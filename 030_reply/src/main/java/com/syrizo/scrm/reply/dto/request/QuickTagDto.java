/*
 * Carries a tag id, tag group id and tag name; validateAddParams requires only the two ids to be
 * non-blank.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class QuickTagDto {
    private String id;
    private String weworkTagGroupId;
    private String weworkTagId;
    private String weworkTagName;

    /**
     * id and weworkTagName are not checked here.
     */
    public void validateAddParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkTagGroupId), "企微标签组id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkTagId), "企微标签id不能为空");
    }
}
