/*
 * Request body listing the nums to delete; validate rejects a null or empty list with
 * IllegalArgumentException.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class ReplyDelReqDto {
    private List<String> nums;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(nums), "删除会话ID不能为空");
    }
}
