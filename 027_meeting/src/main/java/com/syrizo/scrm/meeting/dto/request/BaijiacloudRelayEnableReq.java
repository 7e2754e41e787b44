/*
 * Request to enable or disable relay for one broadcastRoomId and one roomId, with isAuto as the
 * on/off flag; unlike the add and delete requests, the broadcast room is singular here.
 */
package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;

import lombok.Data;

/**
 * 启/停用转播
 */
@Data // NOSONAR
public class BaijiacloudRelayEnableReq extends BaijiacloudBaseReqDto {

    /**
     * 转播房间号，单个房间
     */
    private String broadcastRoomId;
    /**
     * 房间号，单个房间
     */
    private String roomId;
    /**
     * 启用/停用标识
     */
    private String isAuto;


    /**
     * Same base-field copy as the other relay requests; the room ids and isAuto are left null.
     */
    public static BaijiacloudRelayEnableReq toReq(MeetingSetting meetingSetting){
        BaijiacloudRelayEnableReq req = new BaijiacloudRelayEnableReq();
        req.setPartnerId(meetingSetting.getBjyId());
        req.setPartnerKey(meetingSetting.getBjyKey());
        req.setPrivateDomain(meetingSetting.getDominSite());
        return req;
    }

}
