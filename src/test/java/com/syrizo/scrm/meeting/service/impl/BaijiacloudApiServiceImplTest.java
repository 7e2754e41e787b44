/*
 * Checks BaijiacloudApiService for one random partner account against the live server at
 * scrm.meeting.commonDomainSiteUrl. The server's own record of a room is read directly through the
 * /stub/bjy endpoints at qyapi.api.url. Each test creates its own rooms, and account() fills in
 * the partner credentials and domain on every request. Failures surface as BusinessException,
 * whose message is either the remote service's text, a fixed text for the call, or both joined,
 * depending on the call.
 */
package com.syrizo.scrm.meeting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.RestfulResult;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudBatchUserResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudCreateRoomResponse;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudExportChatMsgResponse;
import com.syrizo.scrm.meeting.dto.reponse.KeywordResp;
import com.syrizo.scrm.meeting.dto.request.AddOrEditLiveRequestDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudBaseReqDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudPushUrlReq;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudRelayAddReq;
import com.syrizo.scrm.meeting.dto.request.ExportChatMsgRequestDto;
import com.syrizo.scrm.meeting.dto.request.GetRoomPlaybackTokenRequest;
import com.syrizo.scrm.meeting.dto.request.SetShareInfoDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Rooms, students, streams and chat of a corp's Baijiacloud live account, at the stand-in server. */
@SpringBootTest(classes = Main.class)
class BaijiacloudApiServiceImplTest {
    @Autowired BaijiacloudApiService api;
    @Value("${scrm.meeting.commonDomainSiteUrl}") String bjySite;
    @Value("${qyapi.api.url}") String stubUrl;

    /**
     * A random partner id below one billion keeps the rooms and students of separate test
     * instances apart.
     */
    final String partner = "bpa" + ThreadLocalRandom.current().nextLong(1_000_000_000L);

    <T extends BaijiacloudBaseReqDto> T account(T req) {
        req.setPartnerId(partner);
        req.setPartnerKey("key");
        // the domain as the setting may hold it, without its trailing slash
        req.setPrivateDomain(bjySite.substring(0, bjySite.length() - 1));
        return req;
    }

    /**
     * Start and end are in milliseconds; the other settings are fixed values that every room in
     * these tests shares.
     */
    AddOrEditLiveRequestDto room(String name, long start, long end) {
        AddOrEditLiveRequestDto r = account(new AddOrEditLiveRequestDto());
        r.setName(name);
        r.setStartTime(start);
        r.setEndTime(end);
        r.setType(2);
        r.setCapacity(100);
        r.setIsPrivate(0);
        r.setLiveSellTemplate(3);
        r.setIsPushLive(0);
        r.setTemplateName("tpl");
        return r;
    }

    JsonNode stubRoom(String roomId) {
        return new RestTemplate().getForObject(stubUrl + "/stub/bjy/live/room?partner_id={p}&room_id={r}", JsonNode.class, partner, roomId);
    }

    @Test
    void roomIsCreatedReadUpdatedAndDeleted() {
        // Start 1_700_000_000_999 ms is stored as 1700000000 seconds, so the 999 ms are dropped,
        // not rounded up.
        AddOrEditLiveRequestDto req = room("直播课", 1_700_000_000_999L, 1_700_003_600_000L);
        BaijiacloudCreateRoomResponse made = api.createRoom(req);
        String roomId = made.getRoomId();
        // times go in whole seconds
        assertEquals("1700000000", stubRoom(roomId).path("start_time").asText());
        assertEquals("直播课", api.getRoomInfo(req, roomId).getTitle());
        assertEquals(made.getStudentCode(), api.getRoomStudentCode(req, roomId).getStudentCode());
        // With both filters null, the room list includes the new room.
        assertTrue(api.exportRoomList(req, null, null).stream().anyMatch(r -> roomId.equals(r.getRoomId())));

        req.setIsPrivate(1);
        api.updateRoomInfo(req, roomId);
        // The room info reports the private flag as the text "1".
        assertEquals("1", api.getRoomInfo(req, roomId).getIsPrivate());
        SetShareInfoDto share = account(new SetShareInfoDto());
        share.setTitle("分享");
        share.setUrl("http://share");
        api.setShareInfo(share, roomId);
        assertEquals("分享", stubRoom(roomId).path("share_info").path("title").asText());

        api.delRoom(req, roomId);
        // a deleted room: its update passes the service's own text on, the other calls their fixed texts
        BusinessException gone = assertThrows(BusinessException.class, () -> api.updateRoomInfo(req, roomId));
        assertEquals("该房间不存在或已删除", gone.getMessage());
        assertEquals("删除会议教室失败", assertThrows(BusinessException.class, () -> api.delRoom(req, roomId)).getMessage());
        assertEquals("获取直播间信息失败", assertThrows(BusinessException.class, () -> api.getRoomInfo(req, roomId)).getMessage());
        // a refused create answers the fixed text, not the service's
        assertEquals("创建会议教室失败", assertThrows(BusinessException.class,
                () -> api.createRoom(room("x", 1_700_000_000_000L, 1_700_000_000_000L))).getMessage());
    }

    @Test
    void studentsStreamsPlaybackAndChatOfARoom() {
        AddOrEditLiveRequestDto req = room("带货", 1_800_000_000_000L, 1_800_003_600_000L);
        String roomId = api.createRoom(req).getRoomId();

        // Each mobile is a prefix plus eight random digits, which gives ten-digit numbers that are
        // unlikely to clash between runs.
        String m1 = "13" + ThreadLocalRandom.current().nextInt(10_000_000, 100_000_000);
        String m2 = "15" + ThreadLocalRandom.current().nextInt(10_000_000, 100_000_000);
        List<BaijiacloudBatchUserResp> users = api.batchAddStudentUser(req, Arrays.asList(m1, m2));
        // The created users come back in the order the mobiles were given, and each is named
        // "bjy_" plus its mobile.
        assertEquals(Arrays.asList(m1, m2), users.stream().map(BaijiacloudBatchUserResp::getUserSn).collect(Collectors.toList()));
        assertEquals("bjy_" + m1, users.get(0).getName());
        List<String> ids = users.stream().map(BaijiacloudBatchUserResp::getId).collect(Collectors.toList());
        api.classBindStudentBatch(req, roomId, ids);
        // The class list returns the bound ids in binding order, and removing the first id leaves
        // only the second.
        assertEquals(ids, api.getClassStudentList(req, roomId).stream().map(BaijiacloudBatchUserResp::getId).collect(Collectors.toList()));
        api.removeClassBindStudentBatch(req, roomId, Collections.singletonList(ids.get(0)));
        assertEquals(Collections.singletonList(ids.get(1)),
                api.getClassStudentList(req, roomId).stream().map(BaijiacloudBatchUserResp::getId).collect(Collectors.toList()));
        // an unknown student: the fixed text
        assertEquals("教室批量关联学员失败", assertThrows(BusinessException.class,
                () -> api.classBindStudentBatch(req, roomId, Collections.singletonList("no-such-user"))).getMessage());
        // no mobiles, no call (the domain here answers nothing)
        BaijiacloudBaseReqDto nowhere = account(new BaijiacloudBaseReqDto());
        // Port 1 on localhost accepts nothing, so an empty result here shows that an empty mobile
        // list returns before any request is sent.
        nowhere.setPrivateDomain("http://127.0.0.1:1/");
        assertTrue(api.batchAddStudentUser(nowhere, Collections.emptyList()).isEmpty());

        BaijiacloudPushUrlReq push = account(new BaijiacloudPushUrlReq());
        push.setRoomId(roomId);
        // The push and pull URLs both embed the room id, and the playback token starts with "pb_".
        assertTrue(api.getRoomPushUrl(push).getPushUrl().contains(roomId));
        assertTrue(api.getRoomPullUrl(push).getRtmpUrl().contains(roomId));
        GetRoomPlaybackTokenRequest playback = account(new GetRoomPlaybackTokenRequest());
        playback.setRoomId(roomId);
        playback.setExpiresIn(3600);
        assertTrue(api.getRoomPlaybackToken(playback).getToken().startsWith("pb_"));

        Map<String, Object> chat = new HashMap<>();
        chat.put("partner_id", partner);
        chat.put("room_id", roomId);
        chat.put("user_number", m1);
        chat.put("content", "how much");
        chat.put("time", "2030-01-02 10:00:00");
        // The chat line is posted straight to the server for 2 January 2030, so the export for
        // that date returns it and the export for the next day returns nothing.
        new RestTemplate().postForObject(stubUrl + "/stub/bjy/live/chat", JacksonUtil.obj2Str(chat), String.class);
        ExportChatMsgRequestDto export = account(new ExportChatMsgRequestDto());
        export.setRoomId(roomId);
        export.setDate("2030-01-02");
        List<BaijiacloudExportChatMsgResponse> msgs = api.exportChatMsg(export);
        assertEquals("how much", msgs.get(0).getContent());
        export.setDate("2030-01-03");
        assertTrue(api.exportChatMsg(export).isEmpty());
        // Initializing the account must complete without throwing.
        api.initScrmAccount(req);
    }

    @Test
    void relayAndCorpSettingCallsReportTheirFailures() {
        AddOrEditLiveRequestDto req = room("主", 1_800_000_000_000L, 1_800_003_600_000L);
        BaijiacloudRelayAddReq add = account(new BaijiacloudRelayAddReq());
        add.setRoomId(api.createRoom(req).getRoomId());
        // Relaying from room 404404 is refused, and the remote message is passed on unchanged.
        add.setBroadcastRoomIds("404404");
        add.setIsAuto("0");
        // the service's refusal is passed on, an unreachable service is a network failure
        assertEquals("room not found: 404404", assertThrows(BusinessException.class, () -> api.addRelayRoom(add)).getMessage());
        // Once the domain points at a port that accepts nothing, the same call fails with the
        // fixed network text instead.
        add.setPrivateDomain("http://127.0.0.1:1");
        assertEquals("网络异常，请稍后再试", assertThrows(BusinessException.class, () -> api.addRelayRoom(add)).getMessage());

        // goods go to the address given, as it is
        Map<String, String> goods = new HashMap<>();
        goods.put("room_id", add.getRoomId());
        // The goods call uses the full URL passed in, and a body with room_id yields a goods id.
        assertTrue(api.addGoodsToBaijiaCloud(req, bjySite + "openapi/class_goods/addGoods", goods, "新增").getGoodsId() != null);
        // Without room_id, the fixed sync-failure text is followed directly by the remote message.
        assertEquals("同步商品失败room_id is required", assertThrows(BusinessException.class,
                () -> api.addGoodsToBaijiaCloud(req, bjySite + "openapi/class_goods/addGoods", new HashMap<>(), "新增")).getMessage());

        // calls through the corp's meeting setting: none set, or no address to call
        TypeReference<RestfulResult<KeywordResp>> type = new TypeReference<RestfulResult<KeywordResp>>() {
        };
        // No meeting setting exists for this corp id, so the message starts with the operation
        // name, the action and the missing-setting text.
        String noCorp = "wwnone" + partner;
        assertTrue(assertThrows(BusinessException.class, () -> api.postBjyApi(type, "/openapi/x", new HashMap<>(), noCorp, "新增", "关键词操作"))
                .getMessage().startsWith("关键词操作:新增失败：message:meeting setings is null"));
        // A blank path returns null without throwing, even for this corp with no setting, so the
        // path is checked before the setting is looked up.
        assertNull(api.postBjyApi(type, " ", new HashMap<>(), noCorp, "新增", "关键词操作"));
    }
}
