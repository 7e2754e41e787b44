package com.syrizo.scrm.meeting.dto.request;

import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;

import lombok.Data;

/**
 * 查询转播列表，或查询可选的转播直播间（query、page、pageSize 只用于后者）
 */
@Data // NOSONAR
public class BaijiacloudRelayListReq extends BaijiacloudBaseReqDto {

    /**
     * 主房间号
     */
    private String roomId;

    /**
     * 按标题或房间号搜索
     */
    private String query;

    /**
     * page and pageSize are kept as strings and are used only for the selectable relay room query.
     */
    private String page;

    private String pageSize;

    /**
     * Fills only the shared credentials; the other fields stay null until the caller sets them.
     */
    public static BaijiacloudRelayListReq toReq(MeetingSetting meetingSetting) {
        // roomId, query, page and pageSize stay null here. meetingSetting must not be null.
        BaijiacloudRelayListReq req = new BaijiacloudRelayListReq();
        // The setting's bjyId and bjyKey become the partner id and key that each call is signed
        // with.
        req.setPartnerId(meetingSetting.getBjyId());
        req.setPartnerKey(meetingSetting.getBjyKey());
        req.setPrivateDomain(meetingSetting.getDominSite());
        return req;
    }
}
