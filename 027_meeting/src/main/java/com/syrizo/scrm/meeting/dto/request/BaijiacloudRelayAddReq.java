/*
 * Request to add relay broadcast rooms to one room, carrying a plural broadcastRoomIds, a single
 * roomId and an isAuto flag on top of the inherited base fields.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;

import lombok.Data;

/**
 * 转播房间
 */
@Data // NOSONAR
public class BaijiacloudRelayAddReq extends BaijiacloudBaseReqDto {

    /**
     * 转播房间号
     */
    private String broadcastRoomIds;
    /**
     * 房间号，单个房间
     */
    private String roomId;
    /**
     * 是否自动转播
     */
    private String isAuto;

    /**
     * Copies only bjyId, bjyKey and dominSite from the setting into the base fields;
     * broadcastRoomIds, roomId and isAuto stay null.
     */
    public static BaijiacloudRelayAddReq toReq(MeetingSetting meetingSetting){
        BaijiacloudRelayAddReq req = new BaijiacloudRelayAddReq();
        req.setPartnerId(meetingSetting.getBjyId());
        req.setPartnerKey(meetingSetting.getBjyKey());
        req.setPrivateDomain(meetingSetting.getDominSite());
        return req;
    }

}
