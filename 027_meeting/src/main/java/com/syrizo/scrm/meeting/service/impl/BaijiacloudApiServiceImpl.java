/*
 * Calls a remote live-room HTTP API for the meeting module. It creates, updates, deletes and
 * queries rooms, registers students and binds or unbinds them to rooms, exports chat and live
 * reports, sets share info, fetches push and pull URLs, and manages relay rooms. Most methods
 * follow one path: build a map of string form fields, make sure the caller's private domain ends
 * in a slash, append a configured relative path, and POST through
 * BaijiacloudServiceUtil.postWithDefPara with the caller's partner id and key. A non-zero code in
 * the decoded RestfulResult raises a BusinessException, which the method's catch block then
 * rewraps. The two generic post methods instead read the domain and credentials from the corp's
 * MeetingSetting.
 */
package com.syrizo.scrm.meeting.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.RestfulResult;
import com.syrizo.scrm.common.utils.BaijiacloudServiceUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.UrlUtils;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.meeting.dto.reponse.BaijiaCloudMeetingInfoResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudBatchUserListResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudBatchUserResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudClassUserResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudCreateRoomResponse;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudDeleteRoomResponse;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportChatMsgRespDto;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportChatMsgResponse;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportLiveReportData;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportLiveReportResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudPullUrlResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudPushUrlResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRelayListResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRelaySelectListResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRoomListResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRoomListRespDto;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudStudentCodeResponse;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudUpdateRoomResponse;
import com.syrizo.scrm.meeting.dto.reponse.GetRoomPlaybackTokenResponse;
import com.syrizo.scrm.meeting.dto.reponse.GoodsSyncResp;
import com.syrizo.scrm.meeting.dto.reponse.KeywordResp;
import com.syrizo.scrm.meeting.dto.request.AddOrEditLiveRequestDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudBaseReqDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudPushUrlReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayAddReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayDelReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayEnableReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayListReq;
import com.syrizo.scrm.meeting.dto.request.BjyUserBaseDto;
import com.syrizo.scrm.meeting.dto.request.ExportChatMsgRequestDto;
import com.syrizo.scrm.meeting.dto.request.ExportLiveReportReqDto;
import com.syrizo.scrm.meeting.dto.request.GetRoomPlaybackTokenRequest;
import com.syrizo.scrm.meeting.dto.request.SetShareInfoDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.service.MeetingSettingService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring bean behind BaijiacloudApiService. Its fields are configuration, an injected service and
 * type tokens, none of them written by any method here, so one instance can serve concurrent
 * callers and its methods need no call order.
 */
@Service
public class BaijiacloudApiServiceImpl implements BaijiacloudApiService {
    private static final Logger log = LoggerFactory.getLogger(BaijiacloudApiServiceImpl.class);

    @Value("${baijiacloud.create.room.get.url}")
    private String createRoomUrl;

    @Value("${baijiacloud.update.room.get.url}")
    private String updateRoomUrl;

    @Value("${baijiacloud.delete.room.get.url}")
    private String deleteRoomUrl;

    @Value("${baijiacloud.get.room.playback.url}")
    private String getRoomPlaybackUrl;

    @Value("${baijiacloud.export.room.chat.url}")
    private String getRoomChatMsgUrl;

    @Value("${baijiacloud.get.room.info.url}")
    private String getRoomInfoUrl;

    @Value("${baijiacloud.get.room.studentCode.url}")
    private String getStudentCodeUrl;

    @Value("${baijiacloud.export.live.report.url}")
    private String exportLiveReportUrl;

    /**
     * Used only by initScrmAccount, whose sole form field is a secret fixed in code rather than
     * read from configuration like these paths.
     */
    @Value("${baijiacloud.init.account.url}")
    private String initScrmAccount;

    @Value("${baijiacloud.get.room.list.url}")
    private String getRoomList;

    @Value("${baijiacloud.batchAddStudent.url}")
    private String batchAddStudent;

    /**
     * Posted to by classBindStudentBatch. The next field is the path removeClassBindStudentBatch
     * posts to with the same room_id and user_ids fields.
     */
    @Value("${baijiacloud.bindStudentBatch.url}")
    private String bindStudentBatch;
    @Value("${baijiacloud.classRemoveStudentBatch.url}")
    private String removeBindStudentBatch;

    /**
     * This is the path getClassStudentList posts to when it reads the students bound to a room.
     */
    @Value("${baijiacloud.buildClassStudent.url}")
    private String buildClassStudent;

    @Value("${baijiacloud.set.room.shareInfo.url}")
    private String setShareInfoUrl;

    @Value("${baijiacloud.get.room.push.url}")
    private String getRoomPushUrl;

    @Value("${baijiacloud.get.room.pull.url}")
    private String getRoomPullUrl;

    /**
     * This and the next four paths serve the relay methods, in order: the selectable list, the
     * current relay list, add, delete and enable.
     */
    @Value("${baijiacloud.relay.room.select.url}")
    private String getSelectRelayRoomUrl;

    @Value("${baijiacloud.relay.room.get.url}")
    private String getRelayRoomUrl;

    @Value("${baijiacloud.relay.room.add.url}")
    private String addRelayRoomUrl;

    @Value("${baijiacloud.get.room.del.url}")
    private String delRelayRoomUrl;

    @Value("${baijiacloud.get.room.enable.url}")
    private String enableRelayRoomUrl;

    /**
     * Used only by postBjyApi and postListBjyApi, which look up the domain and the partner id and
     * key by corp id instead of taking them from a request DTO.
     */
    @Autowired
    private MeetingSettingService meetingSettingService;


    /**
     * Each TypeReference is an anonymous subclass, so the full generic type RestfulResult<X>
     * survives erasure and can be handed to postWithDefPara, which returns a RestfulResult of that
     * type. Some tokens are shared. updateRoomTypeToken also serves initScrmAccount and both batch
     * bind calls, and none of them reads the decoded data.
     */
    TypeReference<RestfulResult<BaijiacloudCreateRoomResponse>> createRoomTypeToken = new TypeReference<RestfulResult<BaijiacloudCreateRoomResponse>>() {
    };

    TypeReference<RestfulResult<BaijiacloudUpdateRoomResponse>> updateRoomTypeToken = new TypeReference<RestfulResult<BaijiacloudUpdateRoomResponse>>() {
    };

    TypeReference<RestfulResult<GetRoomPlaybackTokenResponse>> getRoomPlaybackToken = new TypeReference<RestfulResult<GetRoomPlaybackTokenResponse>>() {
    };

    TypeReference<RestfulResult<BaijiacloudDeleteRoomResponse>> deleteRoomTypeToken = new TypeReference<RestfulResult<BaijiacloudDeleteRoomResponse>>() {
    };

    TypeReference<RestfulResult<BaijiacloudExportChatMsgRespDto>> exportChatMsgTypeToken = new TypeReference<RestfulResult<BaijiacloudExportChatMsgRespDto>>() {
    };

    TypeReference<RestfulResult<BaijiaCloudMeetingInfoResp>> meetingInfoMsgTypeToken = new TypeReference<RestfulResult<BaijiaCloudMeetingInfoResp>>() {
    };

    TypeReference<RestfulResult<BaijiacloudStudentCodeResponse>> meetingStudentCodeTypeToken = new TypeReference<RestfulResult<BaijiacloudStudentCodeResponse>>() {
    };


    TypeReference<RestfulResult<BaijiacloudExportLiveReportData>> exportLiveReportMsgTypeToken = new TypeReference<RestfulResult<BaijiacloudExportLiveReportData>>() {
    };

    TypeReference<RestfulResult<BaijiacloudExportLiveReportData>> initScrmAccountTypeToken = new TypeReference<RestfulResult<BaijiacloudExportLiveReportData>>() {
    };


    TypeReference<RestfulResult<BaijiacloudRoomListRespDto>> roomListTypeToken = new TypeReference<RestfulResult<BaijiacloudRoomListRespDto>>() {
    };

    TypeReference<RestfulResult<BaijiacloudBatchUserListResp>> batchUserListToken = new TypeReference<RestfulResult<BaijiacloudBatchUserListResp>>() {
    };

    TypeReference<RestfulResult<BaijiacloudClassUserResp>> getClassUserListToken = new TypeReference<RestfulResult<BaijiacloudClassUserResp>>() {
    };

    /**
     * Type token for addGoodsToBaijiaCloud, the one room-style method whose target URL comes whole
     * from the caller.
     */
    TypeReference<RestfulResult<GoodsSyncResp>> goodsSyncResp = new TypeReference<RestfulResult<GoodsSyncResp>>() {
    };

    TypeReference<RestfulResult<KeywordResp>> keywordsResp = new TypeReference<RestfulResult<KeywordResp>>() {
    };

    TypeReference<RestfulResult<SetShareInfoDto>> setShareInfoToken = new TypeReference<RestfulResult<SetShareInfoDto>>() {
    };

    TypeReference<RestfulResult<BaijiacloudPushUrlResp>> getRoomPushToken = new TypeReference<RestfulResult<BaijiacloudPushUrlResp>>() {
    };

    TypeReference<RestfulResult<BaijiacloudPullUrlResp>> getRoomPullToken = new TypeReference<RestfulResult<BaijiacloudPullUrlResp>>() {
    };
    TypeReference<RestfulResult<BaijiacloudRelaySelectListResp>> getSelectRelayRoomList = new TypeReference<RestfulResult<BaijiacloudRelaySelectListResp>>() {
    };
    TypeReference<RestfulResult<BaijiacloudRelayListResp>> getRelayRoomList = new TypeReference<RestfulResult<BaijiacloudRelayListResp>>() {
    };

    /**
     * Shared by the add, delete and enable relay calls. Each of them checks only the reply code
     * and ignores the Boolean data.
     */
    TypeReference<RestfulResult<Boolean>> booleanResp = new TypeReference<RestfulResult<Boolean>>() {
    };

    @Autowired
    private IdGen idGen;
    /**
     * Builds the creation form from the request, posts it, and returns the created room data as
     * decoded. The catch block also catches the exception thrown for a non-zero code, so every
     * failure reaches the caller with the same fixed room-creation message. The service's own
     * message appears only in the error log.
     */
    @Override
    public BaijiacloudCreateRoomResponse createRoom(AddOrEditLiveRequestDto params) {
        Map<String, String> map = Maps.newHashMap();
        map.put("title", params.getName());
        // Start and end times are integer-divided by 1000 before being turned into text, so 90500
        // is sent as "90" and any remainder is dropped.
        map.put("start_time", String.valueOf(params.getStartTime() / 1000));
        map.put("end_time", String.valueOf(params.getEndTime() / 1000));
        map.put("type", String.valueOf(params.getType()));
        // Capacity goes in as max_users through String.valueOf, in the same form as type on the
        // line above.
        map.put("max_users", String.valueOf(params.getCapacity()));
        // The camera field depends only on the room type: type 0 sends "2", and any other type
        // sends "1".
        if (params.getType() == 0) {
          map.put("speak_camera_turnon", "2");
        } else {
            map.put("speak_camera_turnon", "1");
        }
        map.put("is_private", String.valueOf(params.getIsPrivate()));
        // Template 3 sends sell_goods_in_large_class=1 and leaves enable_live_sell out. Any other
        // value, null included, goes to enable_live_sell through String.valueOf, so a null
        // template is sent as the text "null".
        if(params.getLiveSellTemplate() != null && params.getLiveSellTemplate() == 3) {
            map.put("sell_goods_in_large_class", "1");
        } else {
            map.put("enable_live_sell", String.valueOf(params.getLiveSellTemplate()));
        }
        map.put("is_push_live", String.valueOf(params.getIsPushLive()));
        map.put("template_name", params.getTemplateName());
        // These two flags are sent as "1" on every creation, whatever the request holds.
        map.put("enable_end_link_to_playback", "1");
        map.put("enable_live_sell_pc_student", "1");

        try {
            // getPrivateDomain must not return null. Otherwise endsWith throws a
            // NullPointerException, which the catch below turns into the generic
            // BusinessException. The slash check makes "d" and "d/" both become "d/" before the
            // path is appended; every room method repeats this step.
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }

            String createUrl = privateDomain + createRoomUrl;

            // Every call in this class passes null as the third argument. The room methods take
            // the partner id and key from the request DTO.
            RestfulResult<BaijiacloudCreateRoomResponse> response = BaijiacloudServiceUtil.postWithDefPara(createUrl, map, null,
                    createRoomTypeToken, params.getPartnerId(), params.getPartnerKey());

            log.info("createRoom.params:{},  response:{}", map, response);
            // A non-zero code is the only failure signal checked. A zero code returns the data
            // without further checks.
            if (response.getCode() != 0) {
                log.error("createRoom response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            return response.getData();
        } catch (Exception e) {
            log.error("request createRoom error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建会议教室失败");
        }

    }

    /**
     * Sends only room_id and is_private. The rest of params supplies the domain and credentials
     * and is written to the log. Nothing is returned on success.
     */
    @Override
    public void updateRoomInfo(AddOrEditLiveRequestDto params, String roomId) {
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", roomId);
        map.put("is_private", String.valueOf(params.getIsPrivate()));

        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }

            String updateUrl = privateDomain + updateRoomUrl;

            RestfulResult<BaijiacloudUpdateRoomResponse> response = BaijiacloudServiceUtil.postWithDefPara(updateUrl, map, null,
                    updateRoomTypeToken, params.getPartnerId(), params.getPartnerKey());

            log.info("updateRoomInfo.params:{}, response:{}, roomId:{}", params, response, roomId);
            if (response.getCode() != 0) {
                log.error("updateRoomInfo response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }

        } catch (Exception e) {
            log.error("request updateRoomInfo error", e);
            // This is the one remote message passed through. When the caught exception's message
            // equals the room-missing-or-deleted text, that text is rethrown. Every other failure
            // gets the generic update message.
            if (StringUtils.equals("该房间不存在或已删除", e.getMessage())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "更新会议教室失败");
        }
    }

    /**
     * Deletes a room by id. The decoded delete response is only logged, and any failure, remote or
     * local, becomes a BusinessException with a fixed delete message.
     */
    @Override
    public void delRoom(BaijiacloudBaseReqDto params, String roomId) {
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", roomId);
        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String delUrl = privateDomain + deleteRoomUrl;

            RestfulResult<BaijiacloudDeleteRoomResponse> response = BaijiacloudServiceUtil.postWithDefPara(delUrl, map, null,
                    deleteRoomTypeToken, params.getPartnerId(), params.getPartnerKey());

            log.info("delRoom.response:{}, roomId:{}", response, roomId);
            if (response.getCode() != 0) {
                log.error("delRoom response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
        } catch (Exception e) {
            log.error("delRoom error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "删除会议教室失败");
        }
    }

    /**
     * Posts only room_id and returns the room data exactly as decoded. There is no empty fallback
     * object as in the export methods.
     */
    @Override
    public BaijiaCloudMeetingInfoResp getRoomInfo(BaijiacloudBaseReqDto params, String roomId) {
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", roomId);
        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String infoUrl = privateDomain + getRoomInfoUrl;

            RestfulResult<BaijiaCloudMeetingInfoResp> response = BaijiacloudServiceUtil.postWithDefPara(infoUrl, map, null,
                    meetingInfoMsgTypeToken, params.getPartnerId(), params.getPartnerKey());

            log.info("roomInfo.response:{}, roomId:{}", response, roomId);
            if (response.getCode() != 0) {
                log.error("roomInfo response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            return response.getData();
        } catch (Exception e) {
            log.error("roomInfo error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取直播间信息失败");
        }
    }

    /**
     * Requests a room's student code with user_number fixed at "0". It uses the same failure
     * message text as getRoomInfo.
     */
    @Override
    public BaijiacloudStudentCodeResponse getRoomStudentCode(BaijiacloudBaseReqDto params, String roomId) {
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", roomId);
        map.put("user_number", "0");

        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String studentCodeUrl = privateDomain + getStudentCodeUrl;

            RestfulResult<BaijiacloudStudentCodeResponse> response = BaijiacloudServiceUtil.postWithDefPara(studentCodeUrl, map, null,
                    meetingStudentCodeTypeToken, params.getPartnerId(), params.getPartnerKey());

            log.info("getRoomStudentCode.response:{}, roomId:{}", response, roomId);
            if (response.getCode() != 0) {
                log.error("getRoomStudentCode response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            return response.getData();
        } catch (Exception e) {
            log.error("getRoomStudentCode error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取直播间信息失败");
        }
    }

    /**
     * Posts room_id and expires_in, both taken from the request; the expiry goes through
     * String.valueOf. Returns the playback token data as decoded.
     */
    @Override
    public GetRoomPlaybackTokenResponse getRoomPlaybackToken(GetRoomPlaybackTokenRequest params) {
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", params.getRoomId());
        map.put("expires_in", String.valueOf(params.getExpiresIn()));

        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String playbackTokenUrl = privateDomain + getRoomPlaybackUrl;
            RestfulResult<GetRoomPlaybackTokenResponse> response = BaijiacloudServiceUtil.postWithDefPara(playbackTokenUrl, map, null,
                    getRoomPlaybackToken, params.getPartnerId(), params.getPartnerKey());
            log.info("getRoomPlaybackToken.response:{}, roomId:{}", response, params.getRoomId());
            if (response.getCode() != 0) {
                log.error("getRoomPlaybackToken response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            return response.getData();
        } catch (Exception e) {
            log.error("request getRoomPlaybackToken error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "查询教室回放播放token失败");
        }

    }

    /**
     * The room id goes through String.valueOf, so it is sent as text whatever its type. The date
     * is passed through as the request gives it.
     */
    @Override
    public List<BaijiacloudExportChatMsgResponse> exportChatMsg(ExportChatMsgRequestDto params) {
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", String.valueOf(params.getRoomId()));
        map.put("date", params.getDate());

        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String roomChatMsgUrl = privateDomain + getRoomChatMsgUrl;
            RestfulResult<BaijiacloudExportChatMsgRespDto> response = BaijiacloudServiceUtil.postWithDefPara(roomChatMsgUrl, map, null,
                    exportChatMsgTypeToken, params.getPartnerId(), params.getPartnerKey());
            log.info("exportChatMsg.response:{}, roomId:{}", response, params.getRoomId());
            if (response.getCode() != 0) {
                log.error("exportChatMsg response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            // Starts from an empty list, so a reply with no data object yields an empty list
            // rather than null. Otherwise the list held by the data object is returned as is.
            List<BaijiacloudExportChatMsgResponse> data = Lists.newArrayList();
            BaijiacloudExportChatMsgRespDto result = response.getData();
            if (result != null) {
                data = result.getList();
            }

            return data;
        } catch (Exception e) {
            log.error("request exportChatMsg error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导出直播间聊天记录失败");
        }

    }

    /**
     * Same flow as exportChatMsg for the live-report path: room_id and date go in, and the report
     * list comes out, with an empty list when the reply has no data. Its failure message is the
     * same text as the chat export's.
     */
    @Override
    public List<BaijiacloudExportLiveReportResp> exportLiveReport(ExportLiveReportReqDto reqDto) {
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", reqDto.getRoomId());
        map.put("date", reqDto.getDate());

        try {
            String privateDomain = reqDto.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String exportUrl = privateDomain + exportLiveReportUrl;
            RestfulResult<BaijiacloudExportLiveReportData> response = BaijiacloudServiceUtil.postWithDefPara(exportUrl, map, null,
                    exportLiveReportMsgTypeToken, reqDto.getPartnerId(), reqDto.getPartnerKey());
            log.info("exportLiveReport.response:{}, roomId:{}", response, reqDto.getRoomId());
            if (response.getCode() != 0) {
                log.error("exportLiveReport response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            List<BaijiacloudExportLiveReportResp> data = Lists.newArrayList();
            BaijiacloudExportLiveReportData result = response.getData();
            if (result != null) {
                data = result.getList();
            }
            log.info("exportLiveReport.data:{}, roomId:{}", data, reqDto.getRoomId());
            return data;
        } catch (Exception e) {
            log.error("request exportLiveReport error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导出直播间聊天记录失败");
        }

    }

    /**
     * Posts a single fixed secret field to the account-init path, using the caller's domain and
     * credentials. The reply is decoded with updateRoomTypeToken, and only its code is checked.
     */
    @Override
    public void initScrmAccount(BaijiacloudBaseReqDto params) {
        Map<String, String> map = Maps.newHashMap();
        map.put("secret", "<INIT_ACCOUNT_SECRET>");

        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            log.info("initAccount.param:{}", params);
            String initUrl = privateDomain + initScrmAccount;

            // Any failure, including a non-zero code, ends as a BusinessException with the fixed
            // meeting-setting initialization message.
            RestfulResult<BaijiacloudUpdateRoomResponse> response = BaijiacloudServiceUtil.postWithDefPara(initUrl, map, null,
                    updateRoomTypeToken, params.getPartnerId(), params.getPartnerKey());

            log.info("initAccount.response:{}", response);
            if (response.getCode() != 0) {
                log.error("initAccount response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
        } catch (Exception e) {
            log.error("initAccount error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "会议设置初始化失败");
        }

    }

    /**
     * Fetches one page of rooms. page is sent only when it is not null, and limit falls back to
     * "800" when null. With page=null and limit=null only limit=800 is posted; with page=2 and
     * limit=50 both fields are posted.
     */
    @Override
    public List<BaijiacloudRoomListResp> exportRoomList(BaijiacloudBaseReqDto params, Integer page, Integer limit) {
        Map<String, String> map = Maps.newHashMap();
        if (page != null) {
            map.put("page", String.valueOf(page));
        }
        if (limit != null) {
            map.put("limit", String.valueOf(limit));
        } else {
            map.put("limit", "800");
        }

        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String exportUrl = privateDomain + getRoomList;
            RestfulResult<BaijiacloudRoomListRespDto> response = BaijiacloudServiceUtil.postWithDefPara(exportUrl, map, null,
                    roomListTypeToken, params.getPartnerId(), params.getPartnerKey());
            log.info("exportRoomList.response:{}", response);
            if (response.getCode() != 0) {
                log.error("exportRoomList response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            // Same empty-list fallback as the export methods when the reply carries no data
            // object.
            List<BaijiacloudRoomListResp> data = Lists.newArrayList();
            BaijiacloudRoomListRespDto result = response.getData();
            if (result != null) {
                data = result.getList();
            }
            log.info("exportRoomList.data:{}", data);
            return data;
        } catch (Exception e) {
            log.error("request exportRoomList error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导出会议记录失败");
        }

    }

    /**
     * Registers one student user per mobile number in a single request and returns the users
     * listed in the reply. A null or empty list sends no request and returns an empty list.
     */
    @Override
    public List<BaijiacloudBatchUserResp> batchAddStudentUser(BaijiacloudBaseReqDto params, List<String> mobiles) {
        List<BjyUserBaseDto> userBaseDtos = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(mobiles)) {
            // Each mobile becomes one entry: user_sn and phone number are the mobile itself, and
            // the name gets a prefix, so "100" gives the name "bjy_100". Duplicate mobiles give
            // duplicate entries. Adding the object to the list before its setters run works
            // because the list holds the same reference.
            mobiles.forEach(mobile -> {

                BjyUserBaseDto baseDto = new BjyUserBaseDto();
                userBaseDtos.add(baseDto);
                baseDto.setUserSn(mobile);
                baseDto.setName("bjy_" + mobile);
                baseDto.setPhoneNumber(mobile);
                baseDto.setPassword("123456");
            });
        }

        List<BaijiacloudBatchUserResp> userResps = Lists.newArrayList();
        // This check fails only when mobiles was null or empty, since every mobile adds exactly
        // one entry.
        if (CollectionUtils.isNotEmpty(userBaseDtos)) {
            Map<String, String> map = Maps.newHashMap();
            // All users go into one JSON array string under user_json, written by
            // JacksonUtil.obj2Str before the try. A serialization failure there is therefore not
            // rewrapped by the catch below.
            map.put("user_json", JacksonUtil.obj2Str(userBaseDtos));
            log.info("batchAddStudentUser. map:{}", map);
            try {
                String privateDomain = params.getPrivateDomain();
                if (!privateDomain.endsWith("/")) {
                    privateDomain = privateDomain + "/";
                }
                String batchUrl = privateDomain + batchAddStudent;
                log.info("classBindStudentBatch.param:{}， batchUrl: {}", params, batchUrl);
                RestfulResult<BaijiacloudBatchUserListResp> response = BaijiacloudServiceUtil.postWithDefPara(batchUrl, map, null,
                        batchUserListToken, params.getPartnerId(), params.getPartnerKey());

                log.info("batchAddStudentUser.response:{}", response);
                if (response.getCode() != 0) {
                    log.error("batchAddStudentUser response a error code={}, msg={}", response.getCode(), response.getMsg());
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
                }

                // When the reply has no data, the empty list created above is returned unchanged.
                BaijiacloudBatchUserListResp result = response.getData();
                if (result != null) {
                    userResps = result.getList();
                    log.info("batchAddStudentUser.userResps:{}", userResps);
                }
            } catch (Exception e) {
                log.error("request batchAddStudentUser error", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "绑定失败");
            }
        }

        return userResps;
    }

    /**
     * Binds the given user ids to a room in one request. Joiner runs before the try, so a null
     * uids list or a null element throws a NullPointerException straight to the caller instead of
     * a BusinessException.
     */
    @Override
    public void classBindStudentBatch(BaijiacloudBaseReqDto params, String roomId, List<String> uids) {

        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", roomId);
        // Ids are joined with commas and no spaces: ["7","9"] becomes "7,9". An empty list sends
        // an empty string.
        String userIds = Joiner.on(",").join(uids);
        map.put("user_ids", userIds);
        log.info("classBindStudentBatch. map:{}", map);

        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String bindStudentUrl = privateDomain + bindStudentBatch;
            log.info("classBindStudentBatch.param:{}， bindStudentUrl: {}", params, bindStudentUrl);
            RestfulResult<BaijiacloudUpdateRoomResponse> response = BaijiacloudServiceUtil.postWithDefPara(bindStudentUrl, map, null,
                    updateRoomTypeToken, params.getPartnerId(), params.getPartnerKey());

            log.info("classBindStudentBatch.response:{}", response);
            if (response.getCode() != 0) {
                log.error("classBindStudentBatch response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }

        } catch (Exception e) {
            log.error("classBindStudentBatch error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "教室批量关联学员失败");
        }
    }

    /**
     * Mirrors classBindStudentBatch against the unbind path, with the same form fields and the
     * same null handling before the try. It even uses the same failure message text as binding.
     */
    @Override
    public void removeClassBindStudentBatch(BaijiacloudBaseReqDto params, String roomId, List<String> uids) {
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", roomId);
        String userIds = Joiner.on(",").join(uids);
        map.put("user_ids", userIds);
        log.info("removeClassBindStudentBatch. map:{}", map);

        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String bindStudentUrl = privateDomain + removeBindStudentBatch;
            log.info("removeClassBindStudentBatch.param:{}， bindStudentUrl: {}", params, bindStudentUrl);
            RestfulResult<BaijiacloudUpdateRoomResponse> response = BaijiacloudServiceUtil.postWithDefPara(bindStudentUrl, map, null,
                    updateRoomTypeToken, params.getPartnerId(), params.getPartnerKey());

            log.info("removeClassBindStudentBatch.response:{}", response);
            if (response.getCode() != 0) {
                log.error("removeClassBindStudentBatch response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }

        } catch (Exception e) {
            log.error("removeClassBindStudentBatch error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "教室批量关联学员失败");
        }
    }

    /**
     * Reads a room's bound students in a single request: page 1 with page_size 10000. No further
     * page is requested.
     */
    @Override
    public List<BaijiacloudBatchUserResp> getClassStudentList(BaijiacloudBaseReqDto params, String roomId) {
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", roomId);
        map.put("page", "1");
        map.put("page_size", "10000");
        List<BaijiacloudBatchUserResp> resps = Lists.newArrayList();

        try {
            String privateDomain = params.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String getStudentUrl = privateDomain + buildClassStudent;
            log.info("getClassStudentList.param:{}， getStudentUrl: {}", params, getStudentUrl);
            RestfulResult<BaijiacloudClassUserResp> response = BaijiacloudServiceUtil.postWithDefPara(getStudentUrl, map, null,
                    getClassUserListToken, params.getPartnerId(), params.getPartnerKey());

            log.info("getClassStudentList.response:{}", response);
            if (response.getCode() != 0) {
                log.error("getClassStudentList response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }

            // Same fallback as elsewhere: with no data the list stays the empty one created before
            // the try.
            BaijiacloudClassUserResp result = response.getData();
            if (Objects.nonNull(result)) {
                resps = result.getList();
            }
            log.info("getClassStudentList.data:{}", resps);

        } catch (Exception e) {
            log.error("classBindStudentBatch error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取教室关联学员失败");
        }

        return resps;

    }

    /**
     * Posts a caller-built form to a caller-supplied full URL. No domain is prepended and there is
     * no slash handling. operation only labels log lines. A reply without data returns a new empty
     * GoodsSyncResp, so the result is never null.
     */
    @Override
    public GoodsSyncResp addGoodsToBaijiaCloud(BaijiacloudBaseReqDto reqDto, String url, Map<String, String> param, String operation) {
        try {
            log.info("operation: {} 商品同步百家云参数 url:{} ,param:{}", operation, url, param);
            RestfulResult<GoodsSyncResp> goodsResult = BaijiacloudServiceUtil.postWithDefPara(url, param, null,
                    goodsSyncResp, reqDto.getPartnerId(), reqDto.getPartnerKey());
            log.info("operation: {} 商品同步百家云请求结果：result:{}", operation, JacksonUtil.obj2Str(goodsResult));
            if (0 != goodsResult.getCode()) {
                log.error("商品同步百家云 operation:{} response a error code={}, msg={}", operation, goodsResult.getCode(), goodsResult.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, goodsResult.getMsg());
            }
            return Optional.ofNullable(goodsResult.getData()).orElse(new GoodsSyncResp());

        } catch (Exception e) {
            log.error("operation: {} 商品同步 error", operation, e);
            // The cause's message is appended to the fixed goods-sync text. For a non-zero code
            // this means the remote message reaches the caller, after the fixed prefix.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "同步商品失败" + e.getMessage());
        }
    }

    /**
     * Generic POST that returns one object of the caller's type. The caller gives the
     * TypeReference, a relative API address and the form. The corp id selects the MeetingSetting
     * that supplies the domain, partner id and key. feature and operation label the logs and the
     * error text.
     */
    @Override
    public <T extends Serializable> T postBjyApi(TypeReference<RestfulResult<T>> resultTypeToken, String apiAddress, Map<String, String> param,
                                                 String corpId, String operation, String feature) {
        try {
            // A blank address returns null at once, with only a warning and no remote call or
            // settings lookup.
            if (StringUtils.isBlank(apiAddress)) {
                log.warn("operation: {} feature:{} 同步百家云参数 url:{},param:{}  接口url为空", operation, feature, apiAddress, param);
                return null;
            }
            //查询域名
            MeetingSetting meetingSetting = meetingSettingService.getSettingByCorpId(corpId);
            // A missing setting throws here and is rewrapped by the catch. For example, feature
            // "goods" with operation "add" produces the message "goods:add失败：message:meeting
            // setings is null".
            if (Objects.isNull(meetingSetting)) {
                throw new IllegalArgumentException("meeting setings is null");
            }
            // UrlUtils.assembleUrl joins the corp's domain and the address. The slash
            // normalization of the room methods is not used here.
            String url = UrlUtils.assembleUrl(meetingSetting.getDominSite(), apiAddress);
            log.info("operation: {} feature:{} 同步百家云参数 url:{},param:{}", operation, feature, url, param);
            // The partner id and key come from the corp's MeetingSetting, not from the caller.
            RestfulResult<T> restfulResult = BaijiacloudServiceUtil.postWithDefPara(url, param, null,
                    resultTypeToken, meetingSetting.getBjyId(), meetingSetting.getBjyKey());
            log.info("operation: {} feature: {} 同步百家云请求结果：result:{}", operation, feature, JacksonUtil.obj2Str(restfulResult));
            if (0 != restfulResult.getCode()) {
                log.error(" operation:{} feature:{} response a error code={}, msg={}", operation, feature, restfulResult.getCode(), restfulResult.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, restfulResult.getMsg());
            }
            // The decoded data is returned directly, so a successful reply with no data gives
            // null.
            return restfulResult.getData();
        } catch (Exception e) {
            log.error("operation: {} feature:{}同步百家云  error", operation, feature, e);
            // Unlike most room methods, the cause's message is kept, prefixed by feature and
            // operation. The remote message of a non-zero code therefore reaches the caller.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, feature + ":" + operation + "失败：message:" + e.getMessage());
        }
    }

    /**
     * List form of postBjyApi, with the same settings lookup, URL assembly and error wrapping. The
     * only difference is the blank-address case, which returns a new empty list instead of null.
     * Data from a successful reply is still returned as decoded.
     */
    @Override
    public <T extends Serializable> List<T> postListBjyApi(TypeReference<RestfulResult<List<T>>> resultTypeToken, String apiAddress,
                                                           Map<String, String> param, String corpId, String operation, String feature) {
        try {
            if (StringUtils.isBlank(apiAddress)) {
                log.warn("operation: {} feature:{} 同步百家云参数 url:{},param:{}  接口url为空", operation, feature, apiAddress, param);
                return Lists.newArrayList();
            }
            //查询域名
            MeetingSetting meetingSetting = meetingSettingService.getSettingByCorpId(corpId);
            if (Objects.isNull(meetingSetting)) {
                throw new IllegalArgumentException("meeting setings is null");
            }
            String url = UrlUtils.assembleUrl(meetingSetting.getDominSite(), apiAddress);
            log.info("operation: {} feature:{} 同步百家云参数 url:{},param:{}", operation, feature, url, param);
            RestfulResult<List<T>> restfulResult = BaijiacloudServiceUtil.postWithDefPara(url, param, null,
                    resultTypeToken, meetingSetting.getBjyId(), meetingSetting.getBjyKey());
            log.info("operation: {} feature: {} 同步百家云请求结果：result:{}", operation, feature, JacksonUtil.obj2Str(restfulResult));
            if (0 != restfulResult.getCode()) {
                log.error(" operation:{} feature:{} response a error code={}, msg={}", operation, feature, restfulResult.getCode(), restfulResult.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, restfulResult.getMsg());
            }
            return restfulResult.getData();

        } catch (Exception e) {
            log.error("operation: {} feature:{}同步百家云  error", operation, feature, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, feature + ":" + operation + "失败：message:" + e.getMessage());
        }
    }

    /**
     * Sends title, content, img and url for a room. The same DTO also carries the domain and
     * credentials. The reply is decoded as SetShareInfoDto, but only its code is checked.
     */
    @Override
    public void setShareInfo(SetShareInfoDto dto, String roomId) {
        log.info("setShareInfo dto:{} roomId:{}", dto, roomId);
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", roomId);
        map.put("title", dto.getTitle());
        map.put("content", dto.getContent());
        map.put("img", dto.getImg());
        map.put("url",  dto.getUrl());

        try {
            String privateDomain = dto.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String setUrl = privateDomain + setShareInfoUrl;
            RestfulResult<SetShareInfoDto> response = BaijiacloudServiceUtil.postWithDefPara(setUrl, map, null,
                    setShareInfoToken, dto.getPartnerId(), dto.getPartnerKey());
            log.info("setShareInfo.response:{}, roomId:{}", response, roomId);
            if (response.getCode() != 0) {
                log.error("setShareInfo response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }

        } catch (Exception e) {
            log.error("setShareInfo error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "设置会议分享信息异常");
        }
    }

    /**
     * Fetches the push URL data for a room, posting only room_id. Its failure message is the same
     * text used by getRoomPlaybackToken.
     */
    @Override
    public BaijiacloudPushUrlResp getRoomPushUrl(BaijiacloudPushUrlReq req) {
        log.info("getRoomPushUrl roomId:{}", req.getRoomId());
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", req.getRoomId());

        try {
            String privateDomain = req.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String pushUrl = privateDomain + getRoomPushUrl;

            RestfulResult<BaijiacloudPushUrlResp> response = BaijiacloudServiceUtil.postWithDefPara(pushUrl, map, null,
                    getRoomPushToken, req.getPartnerId(), req.getPartnerKey());

            log.info("getRoomPushUrl.response:{}, roomId:{}", response, req.getRoomId());
            if (response.getCode() != 0) {
                log.error("getRoomPushUrl response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            return response.getData();
        } catch (Exception e) {
            log.error("request getRoomPushUrl error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "查询教室回放播放token失败");
        }

    }

    /**
     * Pull counterpart of getRoomPushUrl, with the same request DTO type, the same single room_id
     * field and the same failure text.
     */
    @Override
    public BaijiacloudPullUrlResp getRoomPullUrl(BaijiacloudPushUrlReq req) {
        log.info("getRoomPullUrl roomId:{}", req.getRoomId());
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", req.getRoomId());

        try {
            String privateDomain = req.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String pullUrl = privateDomain + getRoomPullUrl;

            RestfulResult<BaijiacloudPullUrlResp> response = BaijiacloudServiceUtil.postWithDefPara(pullUrl, map, null,
                    getRoomPullToken, req.getPartnerId(), req.getPartnerKey());

            log.info("getRoomPullUrl.response:{}, roomId:{}", response, req.getRoomId());
            if (response.getCode() != 0) {
                log.error("getRoomPullUrl response a error code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            return response.getData();
        } catch (Exception e) {
            log.error("request getRoomPullUrl error", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "查询教室回放播放token失败");
        }
    }

    /**
     * Queries the selectable-relay path for a room and returns the decoded list data.
     */
    @Override
    public BaijiacloudRelaySelectListResp getSelectRelayList(BaijiacloudRelayListReq req) {
        log.info("getSelectRelayList: req:{}", req);
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", req.getRoomId());
        // query, page and page_size are added only when not blank, so null, "" or "  " leave that
        // field out of the form entirely.
        if (StringUtils.isNotBlank(req.getQuery())) {
            map.put("query", req.getQuery());
        }
        if (StringUtils.isNotBlank(req.getPage())) {
            map.put("page", req.getPage());
        }
        if (StringUtils.isNotBlank(req.getPageSize())) {
            map.put("page_size", req.getPageSize());
        }

        try {
            String privateDomain = req.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String apiUrl = privateDomain + getSelectRelayRoomUrl;

            RestfulResult<BaijiacloudRelaySelectListResp> response = BaijiacloudServiceUtil.postWithDefPara(apiUrl, map, null,
                    getSelectRelayRoomList, req.getPartnerId(), req.getPartnerKey());

            log.info("getSelectRelayList: response:{}, req:{}", response, req);
            if (response.getCode() != 0) {
                log.error("getSelectRelayList: 查询可选列表异常, code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            return response.getData();
        } catch (Exception e) {
            log.error("getRelayList: 查询可选关联直播列表异常， error = ", e);
            // The five relay methods handle errors differently from the room methods. A
            // BusinessException, such as the one from the code check, keeps its message in the new
            // exception. Any other exception gets the generic network message.
            if (e instanceof BusinessException) {
               throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "网络异常，请稍后再试");
        }
    }

    /**
     * Lists the current relays of a room using only room_id. Error handling matches
     * getSelectRelayList.
     */
    @Override
    public BaijiacloudRelayListResp getRelayList(BaijiacloudRelayListReq req) {
        log.info("getRelayList: req:{}", req);
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", req.getRoomId());
        try {
            String privateDomain = req.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String apiUrl = privateDomain + getRelayRoomUrl;

            RestfulResult<BaijiacloudRelayListResp> response = BaijiacloudServiceUtil.postWithDefPara(apiUrl, map, null,
                    getRelayRoomList, req.getPartnerId(), req.getPartnerKey());

            log.info("getRelayList: response:{}, req:{}", response, req);
            if (response.getCode() != 0) {
                log.error("getRelayList: 查询转播列表异常, code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
            return response.getData();
        } catch (Exception e) {
            log.error("getRelayList: 查询转播列表异常， error = ", e);
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "网络异常，请稍后再试");
        }
    }

    /**
     * room_id, broadcast_room_ids and is_auto are copied from the request strings unchanged.
     * Success means a zero code, and the Boolean data is not read.
     */
    @Override
    public void addRelayRoom(BaijiacloudRelayAddReq req) {
        log.info("addRelayRoom: req:{}", req);
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", req.getRoomId());
        map.put("broadcast_room_ids", req.getBroadcastRoomIds());
        map.put("is_auto", req.getIsAuto());
        try {
            String privateDomain = req.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String apiUrl = privateDomain + addRelayRoomUrl;

            RestfulResult<Boolean> response = BaijiacloudServiceUtil.postWithDefPara(apiUrl, map, null,
                    booleanResp, req.getPartnerId(), req.getPartnerKey());

            log.info("addRelayRoom: response:{}, req:{}", response, req);
            if (response.getCode() != 0) {
                log.error("addRelayRoom: 新增转播房间异常,  code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
        } catch (Exception e) {
            log.error("addRelayRoom: 新增转播房间异常，error = ", e);
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "网络异常，请稍后再试");
        }
    }

    /**
     * Removes relays with room_id and broadcast_room_ids only. There is no is_auto field, and the
     * error handling is the same as for adding.
     */
    @Override
    public void delRelayRoom(BaijiacloudRelayDelReq req) {
        log.info("delRelayRoom: req:{}", req);
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", req.getRoomId());
        map.put("broadcast_room_ids", req.getBroadcastRoomIds());

        try {
            String privateDomain = req.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String apiUrl = privateDomain + delRelayRoomUrl;
            RestfulResult<Boolean> response = BaijiacloudServiceUtil.postWithDefPara(apiUrl, map, null,
                    booleanResp, req.getPartnerId(), req.getPartnerKey());

            log.info("delRelayRoom: response:{}, req:{}", response, req);
            if (response.getCode() != 0) {
                log.error("delRelayRoom: 删除转播房间异常，code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
        } catch (Exception e) {
            log.error("delRelayRoom: 删除转播房间异常， error = ", e);
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "网络异常，请稍后再试");
        }
    }

    /**
     * Sends the request's single broadcast room id under the plural broadcast_room_ids key,
     * together with is_auto. Only the reply code decides success.
     */
    @Override
    public void enableRelayRoom(BaijiacloudRelayEnableReq req) {
        log.info("enableRelayRoom: req:{}", req);
        Map<String, String> map = Maps.newHashMap();
        map.put("room_id", req.getRoomId());
        map.put("broadcast_room_ids", req.getBroadcastRoomId());
        map.put("is_auto", req.getIsAuto());

        try {
            String privateDomain = req.getPrivateDomain();
            if (!privateDomain.endsWith("/")) {
                privateDomain = privateDomain + "/";
            }
            String apiUrl = privateDomain + enableRelayRoomUrl;
            RestfulResult<Boolean> response = BaijiacloudServiceUtil.postWithDefPara(apiUrl, map, null,
                    booleanResp, req.getPartnerId(), req.getPartnerKey());

            log.info("enableRelayRoom: response:{}, req:{}", response, req);
            if (response.getCode() != 0) {
                log.error("enableRelayRoom: 操作自动转播异常， code={}, msg={}", response.getCode(), response.getMsg());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, response.getMsg());
            }
        } catch (Exception e) {
            log.error("enableRelayRoom: 操作自动转播异常， error = ", e);
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "网络异常，请稍后再试");
        }

    }
}
