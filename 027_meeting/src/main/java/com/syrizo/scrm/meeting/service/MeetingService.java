/*
 * Covers the meeting lifecycle and its reporting. add, mod and cancelMeeting change meetings, and
 * the list and detail calls read them back. The join, invite and transfer queries report who
 * attended, who was invited and who forwarded. The playback, material, chat, customer-meeting and
 * goods-click calls serve the live room itself. Because it extends BDataOptionService, this
 * service can be used wherever that interface is expected.
 */
package com.syrizo.scrm.meeting.service;

import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.service.BDataOptionService;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.meeting.dto.reponse.InvitedCustomerRespDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingCountRespDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingDetailByMemberRespDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingAssociateRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingChatListResponseDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingDetailRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.PlaybackUrlRespDto;
import com.syrizo.scrm.meeting.dto.reponse.SimpleMeetingDto;
import com.syrizo.scrm.meeting.dto.reponse.TransferListResp;
import com.syrizo.scrm.meeting.dto.request.AssociateMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.CustomerMeettingReq;
import com.syrizo.scrm.meeting.dto.request.GoodsClickReq;
import com.syrizo.scrm.meeting.dto.request.InvitedCustomerReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingCountReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingDetailByMemberReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingCancelReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingChatListRequestDto;
import com.syrizo.scrm.meeting.dto.request.MeetingDetailReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.PlaybackUrlReqDto;
import com.syrizo.scrm.meeting.dto.request.SendMeetingMaterialReqDto;
import com.syrizo.scrm.meeting.dto.request.SideMeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.TransferListReq;
import java.util.List;
import java.util.Map;

/**
 * 会议（直播）服务：会议的增改、取消、列表与详情，参会明细、回放、素材与聊天记录；也是外部会议的基础数据选项来源。
 */
public interface MeetingService extends BDataOptionService {

    /**
     * The three list entry points return the same MeetingRespDto row type; this one and the WeCom
     * sidebar list share MeetingListReqDto.
     */
    List<MeetingRespDto> list(MeetingListReqDto reqDto);

    /**
     * Uses its own SideMeetingListReqDto rather than MeetingListReqDto.
     */
    List<MeetingRespDto> sideBarList(SideMeetingListReqDto reqDto);

    List<MeetingRespDto> getWeworkSidebarMeetingList(MeetingListReqDto reqDto);

    /**
     * add and mod share MeetingAddOrModReqDto, as does supportCommerceTask below.
     */
    void add(MeetingAddOrModReqDto reqDto);

    /**
     * MeetingCancelReqDto.validateParams rejects a null id.
     */
    void cancelMeeting(MeetingCancelReqDto reqDto);

    void mod(MeetingAddOrModReqDto reqDto);

    MeetingDetailRespDto detail(MeetingDetailReqDto dto);

    List<JoinMeetingRespDto> joinMeetingDetail(JoinMeetingReqDto dto);

    List<JoinMeetingCountRespDto> joinMeetingCountDetail(JoinMeetingCountReqDto dto);

    /**
     * Returns the meetings the current user may link, with an optional title filter.
     */
    List<MeetingAssociateRespDto> associateMeetingList(AssociateMeetingReqDto reqDto);

    List<InvitedCustomerRespDto> invitedCustomerDetail(InvitedCustomerReqDto reqDto);

    JoinMeetingDetailByMemberRespDto joinMeetingDetailByMember(JoinMeetingDetailByMemberReqDto reqDto);

    /**
     * PlaybackUrlReqDto.validateParams rejects a null meeting id.
     */
    PlaybackUrlRespDto getPlaybackUrl(PlaybackUrlReqDto reqDto);

    /**
     * TransferListReq identifies the member by weworkUserNum and uses contactId to switch to one
     * customer's records.
     */
    List<TransferListResp> getTransferList(TransferListReq params);

    /**
     * Returns a map of strings rather than a response DTO.
     */
    Map<String, String> sendMeetingMaterial(SendMeetingMaterialReqDto params);

    List<UniformMsgDto> getMaterialDetail(IdDto params);

    List<MeetingChatListResponseDto> getChatListForMeeting(MeetingChatListRequestDto params);

    /**
     * Takes the meeting entity and its MeetingSetting directly rather than a request DTO, so the
     * caller must already have loaded both.
     */
    void syncMeetingRoomChatDetail(Meeting meeting, MeetingSetting setting);

    /**
     * Each SimpleMeetingDto carries the customer's own join times, entry count and duration for
     * that meeting.
     */
    List<SimpleMeetingDto> getCustomerMeeting(CustomerMeettingReq params);

    void supportCommerceTask(MeetingAddOrModReqDto reqDto);

    /**
     * Records a product click reported from a live room and returns nothing.
     */
    void meetingGoodsClickReport(GoodsClickReq req);
}
