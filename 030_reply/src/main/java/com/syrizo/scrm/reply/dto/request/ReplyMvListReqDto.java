/*
 * Names the items in nums to move into the group groupId, as the input to
 * QuickReplyService.mvList.
 */
package com.syrizo.scrm.reply.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;

@Data
public class ReplyMvListReqDto {

    private List<String> nums;

    private String groupId;

    public void validate(){
        // Only null is rejected here, so an empty groupId string passes.
        Preconditions.checkArgument(Objects.nonNull(groupId), "分组ID不能为空");
        // isNotEmpty is false for null too, so a null or an empty nums list throws
        // IllegalArgumentException.
        Preconditions.checkArgument(Objects.nonNull(nums) && CollectionUtils.isNotEmpty(nums), "移动的会话ID不能为空");
    }
}
