/*
 * Holds a request to hand a list of contacts to one takeover user, with an optional message.
 * validateParams checks its own fields first, then runs each TransferListReqDto's check in turn.
 */
package com.syrizo.scrm.tranfer.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class InJobAllocateReqDto {

    private String takeoverUserId;

    private String transferSuccessMsg;

    private List<TransferListReqDto> list;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(takeoverUserId),"接替成员不能为空");
        // A blank message skips the length check; any other message must be at most 200
        // characters.
        if (StringUtils.isNotBlank(transferSuccessMsg)) {
            Preconditions.checkArgument(transferSuccessMsg.length() <= 200,"转移成功后发给客户的消息不能超过200个字符");
        }
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(list),"需要转交的客户集合不能为空");
        list.forEach(TransferListReqDto::validateParams);
    }
}
