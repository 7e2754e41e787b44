/*
 * Integration tests that run the meeting-plus service inside the full Spring Boot context and
 * check what it leaves in the database, Redis, Elasticsearch, the remote room endpoint and an
 * exported workbook. Each test first builds its own rows through the mappers and the helpers
 * below, and creates rooms and students directly on the partner account through
 * BaijiacloudApiService. Only then does it log a user in and call the service, because most calls
 * under test act for the logged-in biz. The login is shared state held by LoginUtils and is
 * cleared after every test, so no test inherits another's biz. Random mobiles and suffixes make
 * clashes between runs unlikely.
 */
package com.syrizo.scrm.meeting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.enums.OrderSource;
import cn.mirevo.customer.center.enums.PayChannelType;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjyStudentInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerOrderRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyStudentInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerOrderRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.shop.entity.ShopOrder;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingBindingMobileResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingImportFileResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingPushPullResp;
import com.syrizo.scrm.meeting.dto.request.AddOrEditLiveRequestDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudBaseReqDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudMeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.GoodsDetailGetOfficialAuthUrlReq;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingBindingMobileReq;
import com.syrizo.scrm.meeting.dto.request.MeetingCustomerInfoReq;
import com.syrizo.scrm.meeting.dto.request.MeetingPushPullReq;
import com.syrizo.scrm.meeting.dto.request.PullRoomListReqDto;
import com.syrizo.scrm.meeting.dto.request.UpdateLiveRequestDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingPlusService;
import com.syrizo.scrm.order.dto.ExtInfo;
import com.syrizo.scrm.order.dto.ShopSkuDto;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import com.syrizo.scrm.service.impl.MeetingTestSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.client.RestTemplate;

/** MeetingPlusServiceImpl: Baijiacloud rooms of a corp's live setting, private rooms and their students, viewers, stale orders, the attendance export. */
@SpringBootTest(classes = Main.class)
class MeetingPlusServiceImplTest extends MeetingTestSupport {
    @Autowired MeetingPlusService plus;
    /**
     * Used to set up remote state (rooms, students, bindings) without going through the service
     * under test, so assertions see only what the service itself changed.
     */
    @Autowired BaijiacloudApiService bjy;
    @Autowired MeetingBjyMapper bjyMapper;
    @Autowired MeetingBjyStudentInfoMapper studentMapper;
    @Autowired ParamEncryMapper paramEncryMapper;
    @Autowired CcCustomerNumService ccCustomerNumService;
    @Autowired CcCustomerInfoService ccCustomerInfoService;
    @Autowired ShopOrderMapper shopOrderMapper;
    @Autowired MeetingCustomerOrderRelationMapper orderRelationMapper;
    @Autowired GoodsOrderEsService orderEs;
    @Autowired RestHighLevelClient es;
    @Autowired MeetingJoinQuitLogMapper joinQuitLogMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired WeworkContactMapper weworkContactMapper;
    /**
     * TestLogin writes the fake current user through this template, and the service reads the
     * login back from the same store.
     */
    @Autowired RedisTemplate<String, Object> redisTemplate;
    /**
     * Key prefix handed to TestLogin so the stored login lands under the keys the application
     * reads.
     */
    @Value("${spring.redis.key.prefix}") String prefix;
    /**
     * Name of the order index, refreshed before the Elasticsearch reads in the stale-order test.
     */
    @Value("${scrm.elasticsearch.shopOrderIndex}") String orderIndex;

    @AfterEach
    void logout() {
        // Without this the next test on the same thread could run as the previous test's user and
        // biz.
        LoginUtils.clear();
    }

    @Test
    void thePartnersRoomsAreLoadedOnceAndListedByTitle() {
        // No login is needed for this setup: initScrmAccount takes the partner credentials and
        // pullRoomList takes only the corp id.
        BusinessCustomer b = biz();
        MeetingSetting s = setting(b);
        room(s, "Math live", 0);
        String art = room(s, "Art live", 1);
        plus.initScrmAccount(base(s));
        PullRoomListReqDto pull = new PullRoomListReqDto();
        pull.setCorpId(b.getCorpId());
        // Pulling copies both remote rooms into the local table that getBjyMeetingList searches.
        plus.pullRoomList(pull);

        login(b);
        BaijiacloudMeetingListReqDto req = new BaijiacloudMeetingListReqDto();
        req.setTitle("live");
        req.setPageDto(new PageDto());
        // Page size 1 while the title "live" matches both "Math live" and "Art live".
        req.getPageDto().setPageSize(1);
        assertEquals(1, plus.getBjyMeetingList(req).size());
        // The count is the total number of matches (2), not the size of the page returned (1).
        assertEquals(2, req.getPageDto().getCount());
        req.setTitle("Art");
        // "Art" matches only the second room, so the first row must be the room created with
        // isPrivate 1.
        BaijiacloudMeetingRespDto artRoom = plus.getBjyMeetingList(req).get(0);
        assertEquals(art, artRoom.getRoomId());
        assertEquals(1, artRoom.getIsPrivate());
        assertEquals(1, artRoom.getTemplateType());
        req.setTitle("none");
        // A title matching nothing gives an empty list rather than an error.
        assertTrue(plus.getBjyMeetingList(req).isEmpty());
    }

    @Test
    void aRoomMadePrivateBindsOnlyTheChosenStudentsAndItsLinksChange() {
        BusinessCustomer b = biz();
        MeetingSetting s = setting(b);
        String roomId = room(s, "Private live", 0);
        Meeting m = meeting(b);
        // The link carries the ${customstr} placeholder on purpose: the test checks that it
        // survives when the link is rewritten.
        String url = site + "web/room/quickenter?code=" + m.getStudentCode() + "${customstr}";
        m.setRoomId(roomId);
        m.setMeetingUrl(url);
        m.setMeetingInfo("直播链接：" + url);
        m.setParams("{\"url\":\"" + url + "\"}");
        m.setInviteContent("点击 " + url);
        m.setLiveDeliverySwitch(0);
        meetingMapper.updateByPrimaryKeySelective(m);
        PullRoomListReqDto pull = new PullRoomListReqDto();
        pull.setCorpId(b.getCorpId());
        // Pulling creates the local room row whose isPrivate is checked after the update.
        plus.pullRoomList(pull);
        String mobile1 = mobile();
        String mobile2 = mobile();
        // Two students are created remotely. The first id plays the student already bound to the
        // room and the second the student to be chosen.
        List<String> ids = bjy.batchAddStudentUser(base(s), Arrays.asList(mobile1, mobile2)).stream().map(u -> u.getId()).collect(Collectors.toList());
        // The first student is bound both remotely and in the local table, so the update must drop
        // an existing binding.
        bjy.classBindStudentBatch(base(s), roomId, Collections.singletonList(ids.get(0)));
        student(b, roomId, mobile1, ids.get(0));

        login(b);
        UpdateLiveRequestDto req = new UpdateLiveRequestDto();
        req.setMeetingId(m.getId());
        // Local private mode 2. The remote room then reports "3", a mapping between the two values
        // that the assertions pin down.
        req.setIsPrivate(2);
        req.setStudentUserIds(Collections.singletonList(ids.get(1)));
        // Only the second student is chosen, so afterwards only that student may be bound.
        plus.updateRoomInfo(req);
        JsonNode remote = new RestTemplate().getForObject(wxApiUrl + "/stub/bjy/live/room?partner_id={p}&room_id={r}", JsonNode.class,
                s.getBjyId(), roomId);
        assertEquals("3", remote.path("is_private").asText());
        // The remote students list holds exactly the chosen id, which shows the earlier binding of
        // the first student was removed.
        assertEquals("[\"" + ids.get(1) + "\"]", remote.path("students").toString());
        Meeting updated = meetingMapper.selectByPrimaryKey(m.getId());
        // Expected new link: the quickenter-by-code link becomes a prepare-by-room link with the
        // placeholder suffix kept.
        String prepare = site + "web/room/prepare?room_id=" + roomId + "${customstr}";
        assertEquals(2, updated.getIsPrivate());
        assertEquals(prepare, updated.getMeetingUrl());
        // The same replacement is applied inside the meeting info and invite texts, not only to
        // the bare URL field.
        assertEquals("直播链接：" + prepare, updated.getMeetingInfo());
        assertEquals("点击 " + prepare, updated.getInviteContent());
        // The pulled room row is updated to the new private mode too.
        assertEquals(2, bjyMapper.getBjyMeeting(roomId, b.getId(), b.getCorpId()).getIsPrivate());

        MeetingPushPullReq stream = new MeetingPushPullReq();
        stream.setId(m.getId());
        List<MeetingPushPullResp> urls = plus.queryMeeingStream(stream);
        // The push URL points at the loopback RTMP host under the room id with a key query. The
        // message argument prints the actual URL if the check fails.
        assertTrue(urls.get(0).getPushUrl().startsWith("rtmp://127.0.0.1/live/" + roomId + "?key="), urls.get(0).getPushUrl());
        assertTrue(urls.get(0).getExpireTime().after(new Date()));
        // The second entry carries the plain RTMP pull address without a key.
        assertEquals("rtmp://127.0.0.1/live/" + roomId, urls.get(1).getRtmpUrl());

        Meeting gone = meeting(b);
        req.setMeetingId(gone.getId());
        // For a meeting the room lookup cannot find, the update fails, and the next line shows its
        // private flag is still 0.
        assertEquals("该房间不存在或已删除", assertThrows(BusinessException.class, () -> plus.updateRoomInfo(req)).getMessage());
        assertEquals(0, meetingMapper.selectByPrimaryKey(gone.getId()).getIsPrivate());
        // An id no meeting can have, so the stream query reports that no live was found.
        stream.setId(-1L);
        assertEquals("未查询到对应的直播", assertThrows(BusinessException.class, () -> plus.queryMeeingStream(stream)).getMessage());
        // A fresh biz without a meeting setting: the missing setting is reported as
        // IllegalArgumentException instead of the missing room.
        login(biz());
        assertEquals("未设置百家云会议配置信息", assertThrows(IllegalArgumentException.class, () -> plus.updateRoomInfo(req)).getMessage());
    }

    @Test
    void importedMobilesAreCheckedAndBoundStudentsKeepTheirBaijiacloudUser() throws Exception {
        String valid = mobile();
        String other = mobile();
        // Rows after the header: a valid mobile, "12345", the same valid mobile again, a row with
        // an empty first cell, and another mobile. Only the valid mobile and the other one are
        // kept, in order, so both the short number and the duplicate are dropped and the empty
        // cell is skipped.
        MeetingImportFileResp imported = plus.importFile(xlsx("手机号（必填）", valid, "12345", valid, null, other));
        assertEquals(Arrays.asList(valid, other), imported.getMobileList());
        assertEquals(2, imported.getEfficientCount());
        assertEquals("表头第一列不为【手机号（必填）】",
                assertThrows(BusinessException.class, () -> plus.importFile(xlsx("手机号", valid))).getMessage());
        assertEquals("导入文件格式不正确",
                assertThrows(BusinessException.class, () -> plus.importFile(new ByteArrayInputStream("mobile\n".getBytes()))).getMessage());

        BusinessCustomer b = biz();
        MeetingSetting s = setting(b);
        login(b);
        String bound = mobile();
        // Stored only locally, with a made-up room and a "u"-prefixed user id that never exists
        // remotely. A returned id starting with "u" therefore proves it was read from the table.
        student(b, "r" + uid(), bound, "u" + uid());
        String fresh = mobile();
        MeetingBindingMobileReq req = new MeetingBindingMobileReq();
        // The fresh mobile is listed twice.
        req.setMobiles(Arrays.asList(bound, fresh, fresh));
        // Collectors.toMap throws on duplicate keys, so passing here also shows the response names
        // the fresh mobile once.
        Map<String, String> users = plus.bindingMobile(req).stream()
                .collect(Collectors.toMap(MeetingBindingMobileResp::getMobile, MeetingBindingMobileResp::getUserId));
        assertEquals(2, users.size());
        assertTrue(users.get(bound).startsWith("u"));
        // The fresh mobile gets a numeric id from the partner account, unlike the stored "u" id.
        assertTrue(users.get(fresh).matches("\\d+"), users.get(fresh));
        // Points the partner domain at a path that does not serve the API, so creating a new
        // remote user fails.
        s.setDominSite(site + "none/");
        meetingSettingMapper.updateByPrimaryKeySelective(s);
        req.setMobiles(Arrays.asList(bound, mobile()));
        // One already-bound mobile does not rescue the call: a new mobile needing remote creation
        // makes the whole binding fail.
        assertEquals("绑定失败", assertThrows(BusinessException.class, () -> plus.bindingMobile(req)).getMessage());
        // 300 distinct random mobiles are refused with the size-limit message.
        req.setMobiles(IntStream.range(0, 300).mapToObj(i -> mobile()).collect(Collectors.toList()));
        assertEquals("单次创建用户不能超过300个", assertThrows(IllegalArgumentException.class, () -> plus.bindingMobile(req)).getMessage());
    }

    @Test
    void viewersAreKnownByTheirCustomerStrAndStaleOrdersFail() throws Exception {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        String appId = "wxoa" + uid();
        String openId = "o" + uid();
        // Stores a parameter record and a relation carrying this appId and openId, and returns the
        // record's num as the viewer's customerStr.
        String cs = customerStr(m, appId, openId);
        ModMobileReq mod = new ModMobileReq();
        mod.setBizId(b.getId());
        // The customer number is looked up by the same appId/openId pair stored in the relation,
        // so the name and mobile set here belong to the viewer that the customerStr resolves to.
        mod.setCustomerNum(ccCustomerNumService.getCustomerNumByOfficialFans(b.getId(), appId, openId, null));
        mod.setName("Han Meimei");
        String mobile = mobile();
        mod.setMobile2(mobile);
        ccCustomerInfoService.modCustomerMobiles(mod);
        MeetingCustomerInfoReq who = new MeetingCustomerInfoReq();
        who.setCustomerStr(cs);
        who.setAuthMode(1);
        assertEquals("Han Meimei", plus.meetingCustomerInfo(who).getName());
        assertEquals(mobile, plus.meetingCustomerInfo(who).getMobile());
        // A relation whose ids match no customer gives an info object with a null name instead of
        // an exception.
        who.setCustomerStr(customerStr(m, "-1", "-1"));
        assertNull(plus.meetingCustomerInfo(who).getName());

        GoodsDetailGetOfficialAuthUrlReq auth = new GoodsDetailGetOfficialAuthUrlReq();
        auth.setMeetingId(m.getNum());
        auth.setRedirectUrl("http://127.0.0.1:8080/goods?id=1");
        auth.setUserNumber("9" + uid().hashCode());
        auth.setCustomerStr(cs);
        // The redirect already has a query, so the authorized flag and customerStr are appended
        // with "&".
        assertEquals("http://127.0.0.1:8080/goods?id=1&authorized=1&customerStr=" + cs, plus.goodsDetailGetOfficialAuthUrl(auth).getAuthUrl());
        auth.setMeetingId(null);
        // The meeting can also be found by room id when no meeting num is given.
        auth.setRoomId(m.getRoomId());
        assertEquals(1, plus.goodsDetailGetOfficialAuthUrl(auth).getAuthorized());
        auth.setRoomId("none" + uid());
        // An unknown room id is refused.
        assertEquals("直播不存在", assertThrows(IllegalArgumentException.class, () -> plus.goodsDetailGetOfficialAuthUrl(auth)).getMessage());

        // Created 40 × 60,000 ms = 2,400,000 ms ago (40 minutes). The fresh order made now must
        // survive the same run, so the timeout lies between the two ages.
        ShopOrder stale = order(m, new Date(System.currentTimeMillis() - 40 * 60_000L));
        ShopOrder fresh = order(m, new Date());
        // One run of the timeout job, checked below in both the order table and the order index.
        plus.meetingOrderPayTimeout();
        assertEquals(OrderStatus.FAIL.getStatus(), shopOrderMapper.selectByPrimaryKey(stale.getId()).getStatus());
        assertEquals(OrderStatus.WAIT_PAY.getStatus(), shopOrderMapper.selectByPrimaryKey(fresh.getId()).getStatus());
        // Refreshing makes the index reads below see the updates the timeout job wrote.
        es.indices().refresh(new RefreshRequest(orderIndex), RequestOptions.DEFAULT);
        assertEquals(OrderStatus.FAIL.getStatus(), orderEs.getOneById(stale.getOrderId()).getStatus());
        assertEquals(OrderStatus.WAIT_PAY.getStatus(), orderEs.getOneById(fresh.getOrderId()).getStatus());
    }

    @Test
    void theAttendanceExportListsWhoJoinedWithTheirMinutes() throws Exception {
        BusinessCustomer b = biz();
        Meeting m = meeting(b);
        // The meeting started an hour ago; the join below lies inside that window.
        m.setStartTime(new Date(System.currentTimeMillis() - 3_600_000L));
        meetingMapper.updateByPrimaryKeySelective(m);
        WeworkUser member = new WeworkUser();
        member.setBizId(b.getId());
        member.setCorpId(b.getCorpId());
        member.setNum("wu" + uid());
        member.setWeworkUserId("lucy" + uid());
        member.setName("Lucy");
        member.setEnableQrcode(0);
        member.setStatus(1);
        member.setIsDeleted(0);
        // A member who is the first column of the exported row.
        weworkUserMapper.insertSelective(member);
        WeworkContact contact = new WeworkContact();
        contact.setBizId(b.getId());
        contact.setCorpId(b.getCorpId());
        contact.setContactId("wm" + uid());
        contact.setName("Han Meimei");
        contact.setIsDeleted(0);
        // A contact whose name is the second column.
        weworkContactMapper.insertSelective(contact);
        // One join/quit record linking the member and the contact to the meeting.
        MeetingJoinQuitLog log = new MeetingJoinQuitLog();
        log.setNum("l" + uid());
        log.setCorpId(b.getCorpId());
        log.setMeetingId(m.getId());
        log.setRoomId(m.getRoomId());
        log.setBjyNumber("9" + ThreadLocalRandom.current().nextInt(100_000_000));
        log.setWeworkUserNum(member.getNum());
        log.setContactId(contact.getContactId());
        log.setJoinTime(new Date(System.currentTimeMillis() - 600_000L));
        // Quit 151,000 ms after joining, matching the 151-second duration.
        log.setQuitTime(new Date(log.getJoinTime().getTime() + 151_000L));
        log.setDuration(151);
        // Source 0 shows up as the label checked in column 12.
        log.setSource(0);
        joinQuitLogMapper.insertSelective(log);
        login(b);
        JoinMeetingReqDto req = new JoinMeetingReqDto();
        req.setMeetingId(m.getId());
        // Filters for the export; the single record must pass both of them to appear in row 1.
        req.setSendStatus(1);
        req.setJoinStatus(1);
        req.setPageDto(new PageDto());
        MockHttpServletResponse response = new MockHttpServletResponse();
        plus.export(req, response);
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment;filename="));
        // The response body is read as an .xls (HSSF) workbook, and the sheet is looked up by its
        // name.
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheet("入会人数");
        assertEquals("成员", sheet.getRow(0).getCell(0).getStringCellValue());
        Row row = sheet.getRow(1);
        assertEquals("Lucy", row.getCell(0).getStringCellValue());
        assertEquals("Han Meimei", row.getCell(1).getStringCellValue());
        assertEquals("是", row.getCell(5).getStringCellValue());
        // 151 seconds is 2.52 minutes and shows as 3, so the sheet does not truncate the minutes
        // (truncation would give 2).
        assertEquals(3, (int) row.getCell(8).getNumericCellValue());
        assertEquals("企业微信好友", row.getCell(12).getStringCellValue());
    }

    /**
     * Logs in a fake user of the given biz with a random id and member num. Most tests ignore the
     * returned user.
     */
    private CurrentUserInfo login(BusinessCustomer b) {
        CurrentUserInfo u = new CurrentUserInfo();
        u.setId(ThreadLocalRandom.current().nextLong(1_000_000_000L));
        u.setBizId(b.getId());
        u.setCorpId(b.getCorpId());
        u.setWeworkUserNum("wu" + uid());
        TestLogin.login(redisTemplate, prefix, u);
        return u;
    }

    /**
     * Partner credentials and domain taken from the meeting setting, as BaijiacloudApiService
     * calls expect them.
     */
    private BaijiacloudBaseReqDto base(MeetingSetting s) {
        BaijiacloudBaseReqDto d = new BaijiacloudBaseReqDto();
        d.setPartnerId(s.getBjyId());
        d.setPartnerKey(s.getBjyKey());
        d.setPrivateDomain(s.getDominSite());
        return d;
    }

    /** A room made on the partner's Baijiacloud account; answers its room id. */
    private String room(MeetingSetting s, String title, int isPrivate) {
        AddOrEditLiveRequestDto d = new AddOrEditLiveRequestDto();
        d.setPartnerId(s.getBjyId());
        d.setPartnerKey(s.getBjyKey());
        d.setPrivateDomain(s.getDominSite());
        d.setName(title);
        // Start one hour and end two hours from now, so the room is always in the future when
        // created.
        d.setStartTime(System.currentTimeMillis() + 3_600_000L);
        d.setEndTime(System.currentTimeMillis() + 7_200_000L);
        d.setType(2);
        d.setCapacity(100);
        d.setIsPrivate(isPrivate);
        d.setIsPushLive(0);
        d.setTemplateName("video");
        // Only the room id of the created room is kept.
        return bjy.createRoom(d).getRoomId();
    }

    /**
     * Writes only the local student row; nothing is created on the partner account.
     */
    private void student(BusinessCustomer b, String roomId, String mobile, String bjyUserId) {
        MeetingBjyStudentInfo i = new MeetingBjyStudentInfo();
        i.setBizId(b.getId());
        i.setRoomId(roomId);
        i.setMobile(mobile);
        i.setBjyUserId(bjyUserId);
        i.setIsDeleted(0);
        i.setCreateTime(new Date());
        studentMapper.insertSelective(i);
    }

    private static String mobile() {
        // "139" plus a number in 10,000,000..99,999,999, always 11 digits; for example, nextInt
        // returning 0 gives "13910000000".
        return "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(90_000_000));
    }

    /** An xlsx sheet of one column: a text or an empty first cell each row. */
    private static ByteArrayInputStream xlsx(String... cells) throws Exception {
        XSSFWorkbook w = new XSSFWorkbook();
        Sheet sheet = w.createSheet();
        for (int i = 0; i < cells.length; i++) {
            Row row = sheet.createRow(i);
            // A null cell still creates the row but fills only the second column, so the first
            // cell, where the mobile is read from, stays empty.
            if (cells[i] != null) {
                row.createCell(0).setCellValue(cells[i]);
            } else {
                row.createCell(1).setCellValue("no mobile");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written as .xlsx bytes and replayed as a stream, the shape importFile takes.
        w.write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** A viewer's stored parameters and customer relation (as the official-account authorization leaves them). */
    private String customerStr(Meeting m, String appId, String openId) {
        ParamEncry p = new ParamEncry();
        p.setNum("cs" + uid());
        p.setType(1);
        // The stored parameters name the meeting id and openId as JSON.
        p.setParams("{\"meetingId\":" + m.getId() + ",\"openId\":\"" + openId + "\"}");
        p.setCreateTime(new Date());
        paramEncryMapper.insertSelective(p);
        MeetingCustomerParamEncryRelation r = new MeetingCustomerParamEncryRelation();
        r.setNum("r" + uid());
        r.setBizId(m.getBizId());
        r.setMeetingId(m.getId());
        // The relation points at the parameter record through its num, the same num returned as
        // the customerStr.
        r.setEncryNum(p.getNum());
        r.setAppId(appId);
        r.setOpenId(openId);
        relationMapper.insertSelective(r);
        return p.getNum();
    }

    /** A meeting's unpaid order made at that time, in the table and the order index. */
    private ShopOrder order(Meeting m, Date created) {
        ShopOrder o = new ShopOrder();
        o.setNum("so" + uid());
        o.setBizId(m.getBizId());
        o.setCorpId(m.getCorpId());
        // System.nanoTime as the order id keeps the two orders of one test distinct.
        o.setOrderId(String.valueOf(System.nanoTime()));
        o.setOutOrderId("PO" + uid());
        // Both orders start as waiting for payment, so only their creation time decides which one
        // the timeout job fails.
        o.setStatus(OrderStatus.WAIT_PAY.getStatus());
        o.setOrderPrice(10000L);
        o.setProductPrice(10000L);
        o.setAddressinfo("{}");
        o.setIsDeleted(0);
        o.setCreateTime(created);
        o.setUpdateTime(created);
        shopOrderMapper.insertSelective(o);
        // Links the order to the meeting, tying it to the meeting's orders.
        MeetingCustomerOrderRelation r = new MeetingCustomerOrderRelation();
        r.setBizId(m.getBizId());
        r.setMeetingId(m.getId());
        r.setMeetingCustomerNum("mc" + uid());
        r.setOrderId(o.getOrderId());
        r.setCreateTime(created);
        orderRelationMapper.insertSelective(r);
        ShopSkuDto sku = new ShopSkuDto();
        sku.setProductId("p" + uid());
        sku.setSkuId("s" + uid());
        sku.setAmount(1);
        sku.setSalePrice(10000L);
        sku.setSkuBody("{\"thumbImg\":\"t.png\"}");
        ExtInfo ext = new ExtInfo();
        ext.setMeetingId(m.getId());
        MeetingCustomerInfo viewer = new MeetingCustomerInfo();
        viewer.setBizId(m.getBizId());
        viewer.setMeetingId(m.getId());
        // Writes the matching order document into the index so its status can be read back there.
        orderEs.insertByShopOrder(o, Collections.singletonList(sku), ext, OrderSource.MEETING_ORDER, viewer, PayChannelType.WEIXIN_JSAPI, 10000L);
        return o;
    }
}
