/*
 * Wraps the Baijiacloud open API behind typed calls for the meeting module. Most methods take a
 * BaijiacloudBaseReqDto, or a request type that extends it, to carry the account. They also take
 * the room id or payload for that call, and they return response DTOs or lists of them. postBjyApi
 * and postListBjyApi are the generic form. A Jackson TypeReference tells each one how to read a
 * RestfulResult that wraps a single value or a list, and corpId, operation and feature are passed
 * along with every call.
 */
package com.syrizo.scrm.meeting.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.syrizo.common.utils.RestfulResult;
import com.syrizo.scrm.meeting.dto.reponse.BaijiaCloudMeetingInfoResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudBatchUserResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudCreateRoomResponse;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportChatMsgResponse;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportLiveReportResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudPullUrlResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudPushUrlResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRelayListResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRelaySelectListResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRoomListResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudStudentCodeResponse;
import com.syrizo.scrm.meeting.dto.reponse.GetRoomPlaybackTokenResponse;
import com.syrizo.scrm.meeting.dto.reponse.GoodsSyncResp;
import com.syrizo.scrm.meeting.dto.request.AddOrEditLiveRequestDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudBaseReqDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudPushUrlReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayAddReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayDelReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayEnableReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayListReq;
import com.syrizo.scrm.meeting.dto.request.ExportChatMsgRequestDto;
import com.syrizo.scrm.meeting.dto.request.ExportLiveReportReqDto;
import com.syrizo.scrm.meeting.dto.request.GetRoomPlaybackTokenRequest;
import com.syrizo.scrm.meeting.dto.request.SetShareInfoDto;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 百家云直播开放接口：房间、回放、聊天记录、学员、转播与推拉流地址；每个调用以合作方 id 和 key 签名，失败时抛出 BusinessException。
 */
public interface BaijiacloudApiService {

    /**
     * Takes the same request type as updateRoomInfo, so one filled AddOrEditLiveRequestDto can
     * serve both creating a room and later updating it.
     */
    BaijiacloudCreateRoomResponse createRoom(AddOrEditLiveRequestDto params);

    /**
     * Applies the given settings to the existing room roomId and returns nothing.
     */
    void updateRoomInfo(AddOrEditLiveRequestDto params, String roomId);

    /**
     * Deletes room roomId under the account carried by params.
     */
    void delRoom(BaijiacloudBaseReqDto params, String roomId);

    BaijiaCloudMeetingInfoResp getRoomInfo(BaijiacloudBaseReqDto params, String roomId);

    BaijiacloudStudentCodeResponse getRoomStudentCode(BaijiacloudBaseReqDto params, String roomId);

    /**
     * The room id and the token lifetime both travel in the one request object rather than as
     * separate arguments.
     */
    GetRoomPlaybackTokenResponse getRoomPlaybackToken(GetRoomPlaybackTokenRequest params);

    /**
     * Returns one element per exported chat record of the room named in the request.
     */
    List<BaijiacloudExportChatMsgResponse> exportChatMsg(ExportChatMsgRequestDto params);

    /**
     * Returns one element per row of the room's watch report for the requested date.
     */
    List<BaijiacloudExportLiveReportResp> exportLiveReport(ExportLiveReportReqDto reqDto);

    void initScrmAccount(BaijiacloudBaseReqDto params);

    /**
     * Fetches one page of the account's rooms; page and limit are passed separately from the
     * credentials.
     */
    List<BaijiacloudRoomListResp> exportRoomList(BaijiacloudBaseReqDto params, Integer page, Integer limit);

    /**
     * Creates student users for the given mobiles; its results have the same element type that
     * getClassStudentList returns.
     */
    List<BaijiacloudBatchUserResp> batchAddStudentUser(BaijiacloudBaseReqDto params, List<String> mobiles);

    /**
     * Takes a room id and a list of user ids, the same arguments as removeClassBindStudentBatch
     * below.
     */
    void classBindStudentBatch(BaijiacloudBaseReqDto params, String roomId, List<String> uids);

    void removeClassBindStudentBatch(BaijiacloudBaseReqDto params, String roomId, List<String> uids);

    /**
     * Lists the students bound to the room, using the element type that batchAddStudentUser
     * returns.
     */
    List<BaijiacloudBatchUserResp> getClassStudentList(BaijiacloudBaseReqDto params, String roomId);

    /**
     * Unlike the room calls, here the caller supplies the API url and the form parameters itself,
     * and operation is passed along with them.
     */
    GoodsSyncResp addGoodsToBaijiaCloud(BaijiacloudBaseReqDto reqDto, String url, Map<String, String> param, String operation);

    <T extends Serializable> T postBjyApi(TypeReference<RestfulResult<T>> resultTypeToken, String apiAddress, Map<String, String> param, String corpId, String operation, String feature);

    <T extends Serializable> List<T> postListBjyApi(TypeReference<RestfulResult<List<T>>> resultTypeToken, String apiAddress, Map<String, String> param, String corpId, String operation, String feature);

    /**
     * The share content comes in the DTO and the target room comes as a separate argument.
     */
    void setShareInfo(SetShareInfoDto dto, String roomId);

    /**
     * Push and pull addresses use the same request type, so one BaijiacloudPushUrlReq with roomId
     * set serves both calls.
     */
    BaijiacloudPushUrlResp getRoomPushUrl(BaijiacloudPushUrlReq req);

    BaijiacloudPullUrlResp getRoomPullUrl(BaijiacloudPushUrlReq req);

    /**
     * Uses the query, page and pageSize fields of BaijiacloudRelayListReq, while getRelayList
     * below uses its roomId.
     */
    BaijiacloudRelaySelectListResp getSelectRelayList(BaijiacloudRelayListReq req);

    BaijiacloudRelayListResp getRelayList(BaijiacloudRelayListReq req);

    /**
     * Add, delete and enable each take their own request type and return nothing.
     */
    void addRelayRoom(BaijiacloudRelayAddReq req);

    void delRelayRoom(BaijiacloudRelayDelReq req);

    void enableRelayRoom(BaijiacloudRelayEnableReq req);
}
