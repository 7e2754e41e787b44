/*
 * Wraps the exported chat messages as a list.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.List;

import lombok.Data;

/**
 * 导出的直播间聊天记录
 */
@Data
public class BaijiacloudExportChatMsgRespDto {

    private List<BaijiacloudExportChatMsgResponse> list;
}
