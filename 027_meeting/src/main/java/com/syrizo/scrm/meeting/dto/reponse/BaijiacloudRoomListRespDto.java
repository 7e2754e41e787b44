/*
 * Wraps one page of room list entries.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.List;

import lombok.Data;

/**
 * 百家云账号下的直播间列表（一页）
 */
@Data
public class BaijiacloudRoomListRespDto {

    private List<BaijiacloudRoomListResp> list;
}
