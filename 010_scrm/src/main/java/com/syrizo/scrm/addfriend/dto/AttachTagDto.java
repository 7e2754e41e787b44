/*
 * Holds the tag-attaching settings, and validate checks that every flag is 0 or 1 and fills
 * defaults for the two choice flags.
 */
package com.syrizo.scrm.addfriend.dto;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

@Data
public class AttachTagDto {

    private Integer isEnabled;

    /**
     * 使用指定 1:使用 0:不使用
     * 该字段必须和useOther同时有一个是真
     */
    private Integer isSpecified;

    /**
     * 使用其他 1:使用 0:不使用
     */
    private Integer useOther;

    private List<String> weworkTagIds;

    /**
     * Throws IllegalArgumentException on the first failed check and writes defaults back into the
     * fields, so call it before reading isSpecified or useOther.
     */
    public void validate() {
        Preconditions.checkArgument(isEnabled != null, "isEnabled is null");
        Preconditions.checkArgument(isEnabled == 0 || isEnabled == 1, "isEnabled must be 0 or 1");
        if (isSpecified == null) {
            isSpecified = 1;
        }
        if (useOther == null) {
            useOther = 0;
        }
        Preconditions.checkArgument(isSpecified == 0 || isSpecified == 1, "isSpecified must be 0 or 1");
        Preconditions.checkArgument(useOther == 0 || useOther == 1, "useOther must be 0 or 1");
        // Runs even when isEnabled is 0, and weworkTagIds is never checked, so an enabled setting
        // with no tag ids passes.
        Preconditions.checkArgument(isSpecified == 1 || useOther == 1, "isSpecified or useOther 必须选择一个");
    }
}
