/*
 * Wraps the relay rooms of a main room.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import java.util.List;

import lombok.Data;

/**
 * 主房间的转播列表
 */
@Data
public class BaijiacloudRelayListResp {

    private List<BaijiacloudRelayListDto> list;
}
