package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

/**
 * 查询直播间推流或拉流地址
 */
@Data // NOSONAR
public class BaijiacloudPushUrlReq extends BaijiacloudBaseReqDto {

    /**
     * 房间号
     */
    private String roomId;
}
