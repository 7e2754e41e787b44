/*
 * Share text for the sidebar together with a link card.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import com.syrizo.scrm.common.dto.jsmsg.JsNewsDto;

import lombok.Data;

/**
 * 侧边栏裂变话术及活动链接
 */
@Data
public class SidebarMsgRespDto {
    private String content;
    private JsNewsDto news;
}
