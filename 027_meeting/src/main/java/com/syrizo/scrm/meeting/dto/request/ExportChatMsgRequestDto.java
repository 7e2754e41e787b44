package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

/**
 * 导出直播间聊天记录
 */
@Data // NOSONAR
public class ExportChatMsgRequestDto extends BaijiacloudBaseReqDto {

    /**
     * 房间号
     */
    private String roomId;

    /**
     * 日期（yyyy-MM-dd），空为全部
     */
    private String date;
}
