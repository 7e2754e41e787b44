/*
 * Holds the welcome message settings, which are flags, text and attachments, and validate enforces
 * the flag ranges and non-empty content only while the message is enabled.
 */
package com.syrizo.scrm.addfriend.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.AttachmentDto;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class WelcomeDto {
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

    /**
     * 欢迎语内容
     */
    private String text;

    //欢迎语附件
    private List<AttachmentDto> attachments;

    /**
     * A null isEnabled, or any value other than 0 or 1, fails with IllegalArgumentException before
     * anything else runs.
     */
    public void validate() {
        Preconditions.checkArgument(isEnabled != null, "isEnabled is null");
        Preconditions.checkArgument(isEnabled == 0 || isEnabled == 1, "isEnabled must be 0 or 1");
        // When isEnabled is 0 nothing else is checked or defaulted, so isSpecified and useOther
        // may stay null, unlike in the tag and remark settings.
        if (isEnabled == 1) {
            if (isSpecified == null) {
                isSpecified = 1;
            }
            if (useOther == null) {
                useOther = 0;
            }
            Preconditions.checkArgument(isSpecified == 0 || isSpecified == 1, "isSpecified must be 0 or 1");
            Preconditions.checkArgument(useOther == 0 || useOther == 1, "useOther must be 0 or 1");
            Preconditions.checkArgument(isSpecified == 1 || useOther == 1, "isSpecified or useOther 必须选择一个");
            // Needs non-blank text or at least one attachment, so text of only spaces with a null
            // attachment list fails.
            Preconditions.checkArgument(StringUtils.isNotBlank(text) || CollectionUtils.isNotEmpty(attachments), "消息内容为空");
        }
    }
}
