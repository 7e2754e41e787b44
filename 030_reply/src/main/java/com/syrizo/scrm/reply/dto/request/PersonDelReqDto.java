/*
 * Request body for deleting personal replies, either by a set of nums or by a corpReplyNum.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;

import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class PersonDelReqDto {
    private Set<String> nums;
    private String corpReplyNum;

    public void validate() {
        // Fails only when nums is null or empty and corpReplyNum is blank; either one alone
        // passes.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(nums) || !StringUtils.isBlank(corpReplyNum), "参数不能为空");
    }
}
