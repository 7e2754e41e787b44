/*
 * Order feedback request taking free text, chosen feedback IDs, or both, and validate enforces
 * that at least one is present.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class OrderFbReqDto implements Serializable {

    /**
     * 反馈内容
     */
    private String feedbackContent;
    /**
     * feedBackContent的id
     */
    private List<Integer> feedbackContentIds;

    public void validate() {
        // Throws IllegalArgumentException only when the text is blank and the ID list is null or
        // empty.
        Preconditions.checkArgument(StringUtils.isNotBlank(feedbackContent) || CollectionUtils.isNotEmpty(feedbackContentIds),"反馈内容不能为空");
        if(StringUtils.isNotBlank(feedbackContent)){
            // The 500 cap applies to non-blank text and counts UTF-16 chars, so 501 fails.
            Preconditions.checkArgument(feedbackContent.length()<=500,"反馈内容不能超过500字");
        }
    }

}
