/*
 * Groups the meeting operations that work through the Baijiacloud account: listing synced rooms,
 * pulling room lists, account setup, privacy updates, and binding mobiles to student users. It
 * also covers customer lookup, file import, participant export, stream addresses, order payment
 * timeouts and the goods-detail official auth URL.
 */
package com.syrizo.scrm.meeting.service;

import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.GoodsDetailGetOfficialAuthUrlResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingBindingMobileResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingCustomerInfoResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingImportFileResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingPushPullResp;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudBaseReqDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudMeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.GoodsDetailGetOfficialAuthUrlReq;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingBindingMobileReq;
import com.syrizo.scrm.meeting.dto.request.MeetingCustomerInfoReq;
import com.syrizo.scrm.meeting.dto.request.MeetingPushPullReq;
import com.syrizo.scrm.meeting.dto.request.PullRoomListReqDto;
import com.syrizo.scrm.meeting.dto.request.UpdateLiveRequestDto;
import java.io.InputStream;
import java.util.List;
import javax.servlet.http.HttpServletResponse;

/**
 * 会议的百家云侧操作：房间列表拉取与同步、账号初始化、学员手机号绑定、参会导出、推拉流地址与超时订单处理。
 */
public interface MeetingPlusService {

    /**
     * Takes BaijiacloudMeetingListReqDto, whose validate requires pageDto to be present.
     */
    List<BaijiacloudMeetingRespDto> getBjyMeetingList(BaijiacloudMeetingListReqDto reqDto);

    /**
     * Writes the export to the servlet response instead of returning it.
     */
    void export(JoinMeetingReqDto dto, HttpServletResponse response);

    void initScrmAccount(BaijiacloudBaseReqDto reqDto);

    /**
     * Takes no arguments, unlike initScrmAccount above, which needs one account's credentials.
     */
    void initAllCorps();

    /**
     * The page and limit in the request bound how many rooms one call pulls for the named corpId.
     */
    void pullRoomList(PullRoomListReqDto pullRoomListReqDto);

    /**
     * Addresses the room through the meeting id in UpdateLiveRequestDto rather than through a room
     * id.
     */
    void updateRoomInfo(UpdateLiveRequestDto reqDto);

    /**
     * Reads an uploaded file from the stream and reports the outcome as MeetingImportFileResp.
     */
    MeetingImportFileResp importFile(InputStream inp);

    /**
     * Returns one mobile-to-user pair per element, using the Baijiacloud user id.
     */
    List<MeetingBindingMobileResp> bindingMobile(MeetingBindingMobileReq req);

    MeetingCustomerInfoResp meetingCustomerInfo(MeetingCustomerInfoReq req);

    /**
     * Takes no input and returns nothing.
     */
    void meetingOrderPayTimeout();

    /**
     * Keyed by the meeting id in MeetingPushPullReq rather than by a room id, and returns a list
     * of address entries.
     */
    List<MeetingPushPullResp> queryMeeingStream(MeetingPushPullReq req);

    GoodsDetailGetOfficialAuthUrlResp goodsDetailGetOfficialAuthUrl(GoodsDetailGetOfficialAuthUrlReq req);
}
