/*
 * Carries which failed send to retry and how. validate throws IllegalArgumentException unless id
 * is set and MessageSendRetryType.getType resolves type.
 */
package com.syrizo.scrm.groupsend.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.vip.dto.enums.MessageSendRetryType;

import lombok.Data;

/**
 * 重发会员号群发的失败消息：整个任务（id 为任务 id）或一条明细（id 为明细 id）
 */
@Data
public class SendRetryReqDto {
    private Long id;

    /**
     * MessageSendRetryType：1 任务，2 明细
     */
    private Integer type;

    public void validate() {
        Preconditions.checkArgument(id != null, "id不能为空");
        Preconditions.checkArgument(MessageSendRetryType.getType(type) != null, "重发类型不合法");
    }
}
