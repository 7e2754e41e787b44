/*
 * Holds a group id and the remark names to attach to it.
 */
package com.syrizo.scrm.wework.chatroom.dto.request;

import com.google.common.base.Preconditions;

import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 群绑定备注请求对象
 */
@Data
public class RoomAttachRemarkReqDto {

    private String weworkRoomId;

    private Set<String> names;

    public void validateParams() {
        // Only the group id is checked, so names may be null or empty.
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkRoomId), "群id不能为空");
    }
}
