/*
 * Sidebar request for an activity's share text; only the activity id is required.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 侧边栏获取裂变话术的参数
 */
@Data
public class SidebarMsgReqDto {
    /** 活动唯一编码 */
    private String id;
    /** 好友id */
    private String contactId;

    public void validateParams() {
        // contactId is not checked and may be null.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "活动唯一编码不能为空");
    }
}
