/*
 * Manages the relay rooms of a meeting's main room: listing them, finding candidate rooms, adding,
 * enabling and deleting.
 */
package com.syrizo.scrm.meeting.service;

import com.syrizo.scrm.meeting.dto.reponse.MeetingRelayListResp;
import com.syrizo.scrm.meeting.dto.request.MeetingRelayAddReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelayListReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelayModReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelaySelectReq;
import com.syrizo.scrm.meeting.dto.request.RelayListDto;
import java.util.List;

/**
 * 直播间转播：转播列表、可选直播、新增、启停与删除。
 */
public interface MeetingRelayService {

    List<MeetingRelayListResp> list(MeetingRelayListReq req);

    /**
     * MeetingRelaySelectReq.validate requires meetingId; each result is a RelayListDto holding a
     * room id and title.
     */
    List<RelayListDto> selectLive(MeetingRelaySelectReq req);

    void add(MeetingRelayAddReq req);

    /**
     * enable and delete take the same MeetingRelayModReq.
     */
    void enable(MeetingRelayModReq req);

    void delete(MeetingRelayModReq req);
}
