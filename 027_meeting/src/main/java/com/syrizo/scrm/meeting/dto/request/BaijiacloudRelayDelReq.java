/*
 * Request to stop relaying, naming broadcastRoomIds and a single roomId on top of the base fields,
 * with no isAuto flag.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;

import lombok.Data;

/**
 * 停止转播房间
 */
@Data // NOSONAR
public class BaijiacloudRelayDelReq extends BaijiacloudBaseReqDto {
    /**
     * 转播房间号
     */
    private String broadcastRoomIds;
    /**
     * 房间号，单个房间
     */
    private String roomId;


    /**
     * Fills only the base fields from bjyId, bjyKey and dominSite, leaving both room fields null.
     */
    public static BaijiacloudRelayDelReq toReq(MeetingSetting meetingSetting){
        BaijiacloudRelayDelReq req = new BaijiacloudRelayDelReq();
        req.setPartnerId(meetingSetting.getBjyId());
        req.setPartnerKey(meetingSetting.getBjyKey());
        req.setPrivateDomain(meetingSetting.getDominSite());
        return req;
    }

}
