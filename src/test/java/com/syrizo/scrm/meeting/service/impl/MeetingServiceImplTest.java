/*
 * Drives MeetingService end to end in a Spring Boot context. Each test inserts a meeting setting
 * whose domain is BJY on a local HTTP server, calls the service, then checks meeting, share,
 * remind, send-detail, join-log and group-send rows along with the rooms and schedules that server
 * reports back. Helpers build a one-hour meeting form, add it and read it back by title, and
 * insert send details and join logs straight through the mappers so list and statistics queries
 * have known counts. The setting field is filled by bjy() and read by room() and student(), so
 * those only work after bjy() has run in the same test.
 */
package com.syrizo.scrm.meeting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import com.syrizo.scrm.common.dto.BDataValueDto;
import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.common.dto.jsmsg.FileDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.call.mapper.CallTaskMapper;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.groupsend.mapper.MessageGroupSendTaskMapper;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingGoodsClickLog;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGoodsClickLogMapper;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjy;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.MeetingShareMembers;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingGroupSendRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingJoinQuitLogMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingShareMembersMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.remind.entity.QyRemind;
import com.syrizo.scrm.dal.remind.entity.QyRemindDetail;
import com.syrizo.scrm.dal.remind.mapper.QyRemindDetailMapper;
import com.syrizo.scrm.dal.remind.mapper.QyRemindMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingChatListResponseDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingDetailRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingStatisticsVo;
import com.syrizo.scrm.meeting.dto.reponse.InvitedCustomerRespDto;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingCountRespDto;
import com.syrizo.scrm.meeting.dto.reponse.SimpleMeetingDto;
import com.syrizo.scrm.meeting.dto.request.AssociateMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.CustomerMeettingReq;
import com.syrizo.scrm.meeting.dto.request.GoodsClickReq;
import com.syrizo.scrm.meeting.dto.request.InvitedCustomerReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingCountReqDto;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingDetailByMemberReqDto;
import com.syrizo.scrm.meeting.dto.request.SideMeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.TransferListReq;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingCancelReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingChatListRequestDto;
import com.syrizo.scrm.meeting.dto.request.MeetingDetailReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingGroupSendReq;
import com.syrizo.scrm.meeting.dto.request.MeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.PlaybackUrlReqDto;
import com.syrizo.scrm.meeting.dto.request.SendMeetingMaterialReqDto;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.meeting.support.UnArriveRoomTaskSupport;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/** Meetings of a corp whose Baijiacloud domain is the stand-in server; the WeChat Work calendar is the stand-in's too. */
@SpringBootTest(classes = Main.class)
class MeetingServiceImplTest extends ContactTestSupport {
    /**
     * Base of the local HTTP server; its stub/ paths read back what the service sent there, and
     * every room, playback and entry URL the service builds is asserted to start with BJY.
     */
    static final String STUB = "http://127.0.0.1:18080/";
    static final String BJY = STUB + "bjy/";
    @Autowired MeetingService service;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingSettingMapper meetingSettingMapper;
    @Autowired MeetingShareMembersMapper shareMembersMapper;
    @Autowired MeetingBjyMapper bjyMapper;
    @Autowired MeetingSendDetailMapper sendDetailMapper;
    @Autowired MeetingJoinQuitLogMapper joinQuitLogMapper;
    @Autowired QyRemindMapper remindMapper;
    @Autowired MeetingCustomerInfoMapper customerInfoMapper;
    @Autowired MeetingGoodsClickLogMapper clickLogMapper;
    @Autowired MessageGroupSendTaskMapper groupSendTaskMapper;
    @Autowired OfficialAccountMapper officialAccountMapper;
    @Autowired CallTaskMapper callTaskMapper;
    /**
     * Called directly by the voice-notice test, so the unarrived-customer job runs at a known
     * point instead of on its own schedule.
     */
    @Autowired UnArriveRoomTaskSupport unArriveRoomTaskSupport;
    @Autowired MeetingGroupSendRelationMapper groupSendRelationMapper;
    @Autowired QyRemindDetailMapper remindDetailMapper;

    /** Members are active and give out no QR code (other jobs go through every corp's members). */
    @Override
    protected WeworkUser member(String name) {
        return active(super.member(name), 0);
    }

    /**
     * Null until bjy() runs in the current test; room() and student() read its bjy id, and
     * addRules relies on it being absent for its first case.
     */
    private MeetingSetting setting;

    /** The operator acts as its own member "me". */
    @BeforeEach
    void operatorIsMe() {
        // Runs before each test, so every service call acts as me: schedules name me's wework user
        // id as organizer, and send details are looked up under me's num.
        info.setWeworkUserNum(me.getNum());
        info.setWeworkUserId(me.getWeworkUserId());
        info.setName(user.getName());
        TestLogin.login(redisTemplate, prefix, info);
    }

    private void bjy() {
        setting = new MeetingSetting();
        // Fresh num, bjy id and key on each call keep the settings of separate tests apart; the
        // domain site BJY sends every room call to the local server.
        setting.setNum("ms" + uid());
        setting.setBizId(biz.getId());
        setting.setCorpId(corpId);
        setting.setDominSite(BJY);
        setting.setBjyId("partner" + uid());
        setting.setBjyKey("key" + uid());
        setting.setIsDeleted(0);
        meetingSettingMapper.insertSelective(setting);
    }

    /** An external meeting an hour from now, lasting an hour, shared with the members, public room, no invitations. */
    private MeetingAddOrModReqDto req(String title, WeworkUser... members) {
        MeetingAddOrModReqDto r = new MeetingAddOrModReqDto();
        r.setTitle(title);
        r.setType(1);
        r.setIsPushLive(0);
        r.setTemplateType(1);
        // Dividing by 1000 and multiplying back drops the milliseconds: a clock of 5_000_123 ms
        // gives (5_000 + 3_600) * 1000 = 8_600_000, a whole second an hour ahead, so exact Date
        // assertions such as the group-send deadline against getEndTime can hold.
        r.setStartTime(new Date((System.currentTimeMillis() / 1000 + 3600) * 1000));
        r.setEndTime(new Date(r.getStartTime().getTime() + 3_600_000L));
        // Each num here becomes a share row; the add test expects exactly these back, sorted, from
        // shareNums.
        r.setWeworkUserNums(Lists.newArrayList());
        for (WeworkUser m : members) {
            r.getWeworkUserNums().add(m.getNum());
        }
        r.setInviteInfoType(1);
        r.setEnableInviteCustomer(0);
        r.setLiveDeliverySwitch(0);
        UniformMsgDto msg = new UniformMsgDto();
        msg.setMsgType("meeting");
        // The stored meeting info fills in the URL and the student code and puts another
        // placeholder in place of ${nickname}; only a link sent to a customer gets the operator's
        // name "me" and a trace code in place of ${customstr}.
        msg.setContent("${nickname} invites you: ${meetingUrl} room ${roomId}");
        r.setContentList(Lists.newArrayList(msg));
        r.setRemind("remember the live");
        r.setRemindType(1);
        // 600_000 ms is ten minutes before the start; the add test expects 2 remind details for
        // its two shared members.
        r.setRemindDates(Lists.newArrayList(new Date(r.getStartTime().getTime() - 600_000L)));
        r.setIsPrivate(0);
        return r;
    }

    private Meeting add(MeetingAddOrModReqDto r) {
        // The new meeting is read back by business id and title, not taken from add; every title
        // carries a uid() suffix so the lookup has a single match.
        service.add(r);
        Meeting m = new Meeting();
        m.setBizId(biz.getId());
        m.setTitle(r.getTitle());
        return meetingMapper.selectOne(m);
    }

    /** The form to edit the meeting made from r: same title and times, the given members and no departments. */
    private MeetingAddOrModReqDto edit(Meeting m, MeetingAddOrModReqDto r, WeworkUser... members) {
        // req would pick new times from the clock, so r's start and end are copied back and only
        // the members, remind or switches change; the mod test shows a changed title is refused.
        MeetingAddOrModReqDto e = req(r.getTitle(), members);
        e.setId(m.getId());
        e.setNodeIds(Lists.newArrayList());
        e.setStartTime(r.getStartTime());
        e.setEndTime(r.getEndTime());
        return e;
    }

    private Meeting reload(Meeting m) {
        // Tests hold Meeting objects from before the service call, so status, share and schedule
        // changes are only visible after reading the row again.
        return meetingMapper.selectByPrimaryKey(m.getId());
    }

    /** The stand-in's room (null once deleted). */
    private JSONObject room(String roomId) {
        // A 404 from the local server reaches RestTemplate as HttpClientErrorException.NotFound
        // and is turned into null, which the cancel checks use to see that the room is gone.
        try {
            return JSONObject.parseObject(new RestTemplate().getForObject(STUB + "stub/bjy/live/room?partner_id={p}&room_id={r}",
                    String.class, setting.getBjyId(), roomId));
        } catch (HttpClientErrorException.NotFound e) {
            return null;
        }
    }

    /** The corp's schedules in WeChat Work, by schedule id. */
    private Map<String, JSONObject> schedules() {
        // Reads from apiUrl, not STUB; the raw maps are wrapped in JSONObjects and keyed by
        // schedule_id, and Collectors.toMap throws IllegalStateException if two schedules share an
        // id.
        List<?> list = new RestTemplate().getForObject(apiUrl + "/stub/wework/schedules?corpid={c}", List.class, corpId);
        return list.stream().map(o -> new JSONObject((Map<String, Object>) o))
                .collect(Collectors.toMap(o -> o.getString("schedule_id"), o -> o));
    }

    private List<String> shareNums(Meeting m) {
        // Sorted, like the expected lists in the tests, so the comparison does not depend on the
        // order the share rows come back in.
        return shareMembersMapper.selectByMeetingId(m.getId()).stream().map(MeetingShareMembers::getWeworkUserNum)
                .sorted().collect(Collectors.toList());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and fails once 5000 ms have passed; the schedule removals checked with
        // it may land after mod or cancel returns, so a single check could still see the old
        // schedule.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "not done within 5 s");
            Thread.sleep(50);
        }
    }

    /**
     * Inserts a send-detail row without sending anything; the list test counts status 1 rows as
     * real reminders and status 0 rows only as predicted ones.
     */
    private MeetingSendDetail sent(Meeting m, WeworkUser u, WeworkContact c, int status) {
        MeetingSendDetail d = new MeetingSendDetail();
        d.setBizId(biz.getId());
        d.setCorpId(corpId);
        d.setMeetingId(m.getId());
        d.setTaskNum("t" + uid());
        d.setWeworkUserNum(u.getNum());
        d.setContactId(c.getContactId());
        d.setSendType(1);
        d.setSendStatus(status);
        d.setCreateTime(new Date());
        d.setUpdateTime(new Date());
        sendDetailMapper.insertSelective(d);
        return d;
    }

    /** A viewer who came in through the member's link to the customer (contact id "" for the member's own link). */
    private MeetingJoinQuitLog joined(Meeting m, WeworkUser u, String contactId, String bjyNumber) {
        MeetingJoinQuitLog l = new MeetingJoinQuitLog();
        l.setNum("jl" + uid());
        l.setCorpId(corpId);
        l.setMeetingId(m.getId());
        l.setRoomId(m.getRoomId());
        l.setBjyNumber(bjyNumber);
        l.setBjyName("viewer " + bjyNumber);
        l.setContactId(contactId);
        l.setWeworkUserNum(u.getNum());
        l.setSource(1);
        // Join at the start and quit 1_800_000 ms later, with a duration of 1800 s to match; the
        // customer-meeting test's completion figure rests on two such stays.
        l.setJoinTime(m.getStartTime());
        l.setQuitTime(new Date(m.getStartTime().getTime() + 1_800_000L));
        l.setDuration(1800);
        joinQuitLogMapper.insertSelective(l);
        return l;
    }

    /**
     * From the form, add must create the room with its title and the video template, a quick-enter
     * URL ending in ${customstr} for a later per-customer code, a 3600 s duration, share rows for
     * both members, a schedule organized by me with other attending, and a reminder with one
     * detail for each of the two members.
     */
    @Test
    void addMakesTheRoomTheCalendarScheduleSharesAndReminds() {
        bjy();
        MeetingAddOrModReqDto r = req("live " + uid(), me, other);
        Meeting m = add(r);
        assertEquals(r.getTitle(), room(m.getRoomId()).getString("title"));
        assertEquals("video", room(m.getRoomId()).getString("template_name"));
        assertEquals(BJY + "web/room/quickenter?code=" + m.getStudentCode() + "${customstr}", m.getMeetingUrl());
        // ${meetingUrl} and ${roomId} are filled with the URL and student code at save time, while
        // ${nickname} is kept as a placeholder to be named only when a member sends the text.
        assertEquals("{成员昵称} invites you: " + m.getMeetingUrl() + " room " + m.getStudentCode(), m.getMeetingInfo());
        assertEquals(3600, m.getDuration());
        assertEquals(Lists.newArrayList(me.getNum(), other.getNum()).stream().sorted().collect(Collectors.toList()), shareNums(m));
        JSONObject schedule = schedules().get(m.getScheduleId());
        assertEquals(me.getWeworkUserId(), schedule.getString("organizer"));
        assertEquals(m.getCalId(), schedule.getString("cal_id"));
        assertTrue(schedule.getString("attendees").contains(other.getWeworkUserId()), schedule.toString());
        QyRemind remind = remindMapper.getRemind(m.getId());
        assertEquals("remember the live", remind.getContent());
        assertEquals(2, remindDetailMapper.getRemindDetail(remind.getId(), biz.getId()).size());

        MeetingDetailReqDto d = new MeetingDetailReqDto();
        d.setMeetingId(m.getId());
        MeetingDetailRespDto detail = service.detail(d);
        assertEquals(r.getTitle(), detail.getTitle());
        assertEquals(2, detail.getWeworkUsers().size());
        assertEquals("remember the live", detail.getRemind());
        // detail returns the content as entered, placeholders unfilled, while the meeting row
        // holds the filled text.
        assertEquals("${nickname} invites you: ${meetingUrl} room ${roomId}", detail.getContentList().get(0).getContent());
        // -1 matches no meeting; detail answers null rather than throwing.
        d.setMeetingId(-1L);
        assertNull(service.detail(d));
    }

    /**
     * With inviting on and all of the operator's customers chosen, add is refused while me has no
     * related customer; once one is related, add makes one group-send task, and the remind detail
     * carries that customer's contact id as its extra param.
     */
    @Test
    void invitingCustomersStartsAGroupSendAndTheDetailShowsTheChoice() {
        bjy();
        MeetingAddOrModReqDto nobody = invite(req("invite " + uid(), me));
        BusinessException e = assertThrows(BusinessException.class, () -> service.add(nobody));
        assertEquals("所选客户人数为0", e.getMessage());
        WeworkContact c = contact("invitee");
        relate(me, c, new Date());
        MeetingAddOrModReqDto r = invite(req("invite " + uid(), me));
        // Subscribe tags and report members are only stored and echoed: detail returns the tag
        // name and the report list, with selectContactType 0 from allCustomers.
        r.setSubscribeTags(Lists.newArrayList(new TagGroupParams("g1", "group", Lists.newArrayList(tag("t1", "vip")))));
        r.setReportWeworkUserNums(Lists.newArrayList(other.getNum()));
        Meeting m = add(r);
        assertEquals(1, groupSendRelationMapper.selectGroupSendNumsByMeetingId(m.getId()).size());
        QyRemind remind = remindMapper.getRemind(m.getId());
        assertEquals(c.getContactId(), remindDetailMapper.getRemindDetail(remind.getId(), biz.getId()).get(0).getExtraParam());

        MeetingDetailReqDto d = new MeetingDetailReqDto();
        d.setMeetingId(m.getId());
        MeetingDetailRespDto detail = service.detail(d);
        assertEquals(0, detail.getSelectContactType());
        assertEquals("vip", detail.getSubscribeTags().iterator().next().getWeworkTags().get(0).getName());
        assertEquals(Lists.newArrayList(other.getNum()), detail.getReportWeworkUserNums());
    }

    @Test
    void editingTheInvitationSwitchStopsAndRestartsItsGroupSend() {
        bjy();
        relate(me, contact("invitee"), new Date());
        MeetingAddOrModReqDto r = invite(req("invite " + uid(), me));
        Meeting m = add(r);
        String taskNum = groupSendRelationMapper.selectGroupSendNumsByMeetingId(m.getId()).iterator().next();
        assertEquals(1, groupSendTaskMapper.queryByTaskNum(taskNum).getTaskStatus());

        // allCustomers keeps the customer choice but leaves req's enableInviteCustomer of 0, which
        // is what turns the invitation off.
        service.mod(allCustomers(edit(m, r, me)));
        assertEquals(0, groupSendTaskMapper.queryByTaskNum(taskNum).getTaskStatus());
        assertEquals(0, reload(m).getEnableInviteCustomer());
        service.mod(invite(edit(m, r, me)));
        assertEquals(1, groupSendTaskMapper.queryByTaskNum(taskNum).getTaskStatus());
        assertEquals(1, groupSendRelationMapper.selectGroupSendNumsByMeetingId(m.getId()).size());
    }

    @Test
    void cancellingAMeetingStopsItsInvitationGroupSend() {
        bjy();
        relate(me, contact("invitee"), new Date());
        Meeting m = add(invite(req("invite " + uid(), me)));
        String taskNum = groupSendRelationMapper.selectGroupSendNumsByMeetingId(m.getId()).iterator().next();
        assertEquals(1, groupSendTaskMapper.queryByTaskNum(taskNum).getTaskStatus());

        MeetingCancelReqDto cancel = new MeetingCancelReqDto();
        cancel.setId(m.getId());
        service.cancelMeeting(cancel);
        assertEquals(0, groupSendTaskMapper.queryByTaskNum(taskNum).getTaskStatus());
    }

    @Test
    void unArrivedGroupSendEndsWithTheMeetingAndShowsInTheDetail() {
        bjy();
        relate(me, contact("late"), new Date());
        MeetingAddOrModReqDto r = allCustomers(req("late " + uid(), me));
        r.setGroupSendDeadlineOn(1);
        MeetingGroupSendReq g = new MeetingGroupSendReq();
        // 600_000 ms after the start, so the send time falls inside the one-hour meeting.
        g.setSendTime(new Date(r.getStartTime().getTime() + 600_000L));
        UniformMsgDto text = new UniformMsgDto();
        text.setMsgType("text");
        text.setContent("the live has begun");
        g.setContentList(Lists.newArrayList(text));
        g.setRemind("send it");
        r.setMeetingGroupSendReq(g);
        Meeting m = add(r);
        MessageGroupSendTask task = groupSendTaskMapper.queryByTaskNum(m.getDeadlineGpTaskNum());
        assertEquals(15, task.getFkType());
        assertEquals(m.getId(), task.getFkTaskId());
        assertEquals(r.getEndTime(), task.getDeadline());
        assertEquals(r.getTitle() + "（未到客群发）", task.getName());

        MeetingDetailReqDto d = new MeetingDetailReqDto();
        d.setMeetingId(m.getId());
        MeetingDetailRespDto detail = service.detail(d);
        assertEquals(1, detail.getGroupSendDeadlineOn());
        assertEquals("send it", detail.getMeetingGroupSendReq().getRemind());
        assertEquals(g.getSendTime(), detail.getMeetingGroupSendReq().getSendTime());
        MeetingListReqDto q = new MeetingListReqDto();
        q.setTitle(m.getTitle());
        assertNotNull(service.list(q).get(0).getMeetingStatistics().getAllGroupSendTaskCount());
    }

    /** Invites all the operator's customers. */
    private static MeetingAddOrModReqDto invite(MeetingAddOrModReqDto r) {
        // The switch is set before delegating, so every invitation form also carries the
        // all-customers selection.
        r.setEnableInviteCustomer(1);
        return allCustomers(r);
    }

    /** The customer choice of the form: all the operator's customers (the detail shows the rest of the form only with one). */
    private static MeetingAddOrModReqDto allCustomers(MeetingAddOrModReqDto r) {
        MultiSearchContactReq select = new MultiSearchContactReq();
        // Type 0 with empty include and exclude tag lists; detail reports 0 back, and the
        // invitation tests reach the one customer related to me.
        select.setSelectContactType(0);
        select.setIncludeTags(Lists.newArrayList());
        select.setExcludeTags(Lists.newArrayList());
        r.setSelectParams(select);
        return r;
    }

    private static WeworkTagParams tag(String id, String name) {
        WeworkTagParams t = new WeworkTagParams();
        t.setId(id);
        t.setName(name);
        return t;
    }

    @Test
    void addRules() {
        MeetingAddOrModReqDto noSetting = req("live " + uid(), me);
        assertThrows(IllegalArgumentException.class, () -> service.add(noSetting));
        bjy();
        MeetingAddOrModReqDto ended = req("live " + uid(), me);
        ended.setStartTime(new Date(System.currentTimeMillis() - 7_200_000L));
        ended.setEndTime(new Date(System.currentTimeMillis() - 3_600_000L));
        assertThrows(IllegalArgumentException.class, () -> service.add(ended));
        MeetingAddOrModReqDto unknownRoom = req("live " + uid(), me);
        unknownRoom.setRoomId("9" + uid());
        assertThrows(BusinessException.class, () -> service.add(unknownRoom));

        // an existing room of the corp is taken over with its codes
        MeetingBjy bjyRoom = new MeetingBjy();
        bjyRoom.setBizId(biz.getId());
        bjyRoom.setCorpId(corpId);
        bjyRoom.setRoomId("8" + uid());
        bjyRoom.setStudentCode("sc" + uid());
        bjyRoom.setTeacherCode("tc");
        bjyRoom.setAdminCode("ac");
        // Starts at 0; taking the room over sets it to 1, as asserted after the add.
        bjyRoom.setIsOverride(0);
        bjyRoom.setIsDeleted(0);
        bjyMapper.insertSelective(bjyRoom);
        MeetingAddOrModReqDto reuse = req("live " + uid(), me);
        reuse.setRoomId(bjyRoom.getRoomId());
        Meeting reused = add(reuse);
        assertEquals(bjyRoom.getRoomId(), reused.getRoomId());
        assertEquals(bjyRoom.getStudentCode(), reused.getStudentCode());
        assertEquals(1, bjyMapper.selectByPrimaryKey(bjyRoom.getId()).getIsOverride());
        // the cloud has no such room: cancelling fails and keeps the meeting, a playback link is not made
        MeetingCancelReqDto cancel = new MeetingCancelReqDto();
        cancel.setId(reused.getId());
        // The room exists only as a local row, not on the server, so cancel throws and the meeting
        // keeps status 0.
        assertThrows(BusinessException.class, () -> service.cancelMeeting(cancel));
        assertEquals(0, reload(reused).getStatus());
        // Status 2 is set by hand because getPlaybackUrl refuses a meeting still at 0, as the
        // playback test shows; for this server-less room it answers null.
        reused.setStatus(2);
        meetingMapper.updateByPrimaryKeySelective(reused);
        PlaybackUrlReqDto playback = new PlaybackUrlReqDto();
        playback.setId(reused.getId());
        assertNull(service.getPlaybackUrl(playback));

        // the operator's next meeting goes into the same calendar; a calendar gone from WeChat Work is made anew
        Meeting second = add(req("live " + uid(), me));
        // A later meeting by the same organizer reuses the calendar id; replacing it with an id
        // unknown to WeChat Work makes the next add create a new calendar, and the new schedule
        // carries that id.
        assertEquals(reused.getCalId(), second.getCalId());
        second.setCalId("wcgone" + uid());
        meetingMapper.updateByPrimaryKeySelective(second);
        Meeting third = add(req("live " + uid(), me));
        assertNotEquals(second.getCalId(), third.getCalId());
        assertEquals(third.getCalId(), schedules().get(third.getScheduleId()).getString("cal_id"));

        // invite-only rooms bind the named students; an unknown student fails the whole meeting
        MeetingAddOrModReqDto invited = req("live " + uid(), me);
        // Private type 2 binds the given student ids to the room, and the origin URL becomes the
        // prepare page keyed by room_id instead of the quick-enter code.
        invited.setIsPrivate(2);
        invited.setStudentUserIds(Lists.newArrayList(student("s" + uid())));
        Meeting bound = add(invited);
        assertEquals(invited.getStudentUserIds(), room(bound.getRoomId()).getJSONArray("students").toJavaList(String.class));
        assertEquals(BJY + "web/room/prepare?room_id=" + bound.getRoomId() + "${customstr}", bound.getOriginMeetingUrl());
        MeetingAddOrModReqDto stranger = req("live " + uid(), me);
        stranger.setIsPrivate(2);
        // "1" was never created through student(), so binding fails; the count of 0 by title shows
        // that no meeting row is left behind.
        stranger.setStudentUserIds(Lists.newArrayList("1"));
        assertThrows(BusinessException.class, () -> service.add(stranger));
        Meeting none = new Meeting();
        none.setTitle(stranger.getTitle());
        assertEquals(0, meetingMapper.selectCount(none));
    }

    /** A Baijiacloud user of the partner; answers its id. */
    private String student(String sn) {
        // Creates one user for this setting's partner through the batchAdd endpoint on the local
        // server and takes data.list[0].id; the sign field is a fixed string.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("partner_id", setting.getBjyId());
        form.add("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        form.add("sign", "s");
        form.add("user_json", "[{\"user_sn\":\"" + sn + "\",\"name\":\"student\",\"phone_number\":\"13900000003\"}]");
        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        String body = new RestTemplate().postForObject(BJY + "openapi/user/batchAdd", new HttpEntity<>(form, h), String.class);
        return JSONObject.parseObject(body).getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("id");
    }

    @Test
    void modMovesSharesAndTheScheduleAndCancelDeletesTheRoom() throws InterruptedException {
        bjy();
        MeetingAddOrModReqDto r = req("live " + uid(), me, other);
        Meeting m = add(r);
        WeworkUser third = member("third");
        MeetingAddOrModReqDto mod = edit(m, r, me, third);
        mod.setRemind("changed remind");
        service.mod(mod);
        Meeting modded = reload(m);
        assertEquals(Lists.newArrayList(me.getNum(), third.getNum()).stream().sorted().collect(Collectors.toList()), shareNums(modded));
        // Compared with m's URL and code, so the room and its codes are kept across mod rather
        // than made anew.
        assertEquals("{成员昵称} invites you: " + m.getMeetingUrl() + " room " + m.getStudentCode(), modded.getMeetingInfo());
        assertEquals(m.getCalId(), modded.getCalId());
        assertNotEquals(m.getScheduleId(), modded.getScheduleId());
        await(() -> !schedules().containsKey(m.getScheduleId()));
        assertTrue(schedules().get(modded.getScheduleId()).getString("attendees").contains(third.getWeworkUserId()));
        assertEquals("changed remind", remindMapper.getRemind(m.getId()).getContent());

        MeetingAddOrModReqDto retitled = edit(m, r, me);
        retitled.setTitle("other " + uid());
        // Only the title differs from a valid edit, so the exception comes from the title change.
        assertThrows(BusinessException.class, () -> service.mod(retitled));

        MeetingCancelReqDto cancel = new MeetingCancelReqDto();
        cancel.setId(m.getId());
        service.cancelMeeting(cancel);
        assertEquals(3, reload(m).getStatus());
        assertNull(room(m.getRoomId()));
        await(() -> !schedules().containsKey(modded.getScheduleId()));
        QyRemind remind = remindMapper.getRemind(m.getId());
        assertEquals(2, remind.getStatus());
        assertTrue(remindDetailMapper.getRemindDetail(remind.getId(), biz.getId()).isEmpty());
        assertThrows(BusinessException.class, () -> service.cancelMeeting(cancel));
        assertThrows(BusinessException.class, () -> service.mod(mod));
    }

    @Test
    void listCountsRemindsJoinsAndTheNotJoined() {
        bjy();
        Meeting m = add(req("stats " + uid(), me, other));
        WeworkContact joinedOne = contact("joined");
        WeworkContact unsent = contact("unsent");
        WeworkContact absent = contact("absent");
        sent(m, me, joinedOne, 1);
        // The status 0 row counts toward predicted reminders only, never as real or as not joined.
        sent(m, me, unsent, 0);
        sent(m, other, absent, 1);
        joined(m, me, joinedOne.getContactId(), "b" + uid());

        MeetingListReqDto q = new MeetingListReqDto();
        q.setTitle(m.getTitle());
        q.setPageDto(new PageDto());
        List<MeetingRespDto> list = service.list(q);
        assertEquals(1, list.size());
        MeetingRespDto row = list.get(0);
        // Predicted 3 counts all three send rows, real 2 the status 1 rows, joined 1 is joinedOne
        // with its log, and not joined 1 is absent, sent but with no log; unsent is in neither
        // join count.
        assertEquals(3, row.getPredictRemindNum());
        assertEquals(2, row.getRealRemindNum());
        assertEquals(1, row.getJoinMeetingNum());
        assertEquals(1, row.getUnJoinMeetingNum());
        assertEquals(1, q.getPageDto().getCount());

        JoinMeetingDetailByMemberReqDto byMe = new JoinMeetingDetailByMemberReqDto();
        byMe.setMeetingId(m.getId());
        byMe.setWeworkUserNum(me.getNum());
        // Limited to me's rows, joinedOne and unsent: predicted 2, real 1, joined 1, not joined 0;
        // absent was sent by other.
        assertEquals(2, service.joinMeetingDetailByMember(byMe).getPredictRemindNum());
        assertEquals(1, service.joinMeetingDetailByMember(byMe).getRealRemindNum());
        assertEquals(0, service.joinMeetingDetailByMember(byMe).getUnJoinMeetingNum());
        assertEquals(1, service.joinMeetingDetailByMember(byMe).getJoinMeetingNum());

        JoinMeetingReqDto j = new JoinMeetingReqDto();
        j.setMeetingId(m.getId());
        j.setPageDto(new PageDto());
        // Unfiltered, all three send rows are listed; with sendStatus 1, joinStatus 1 keeps
        // joinedOne and joinStatus 0 keeps absent.
        assertEquals(3, service.joinMeetingDetail(j).size());
        j.setSendStatus(1);
        j.setJoinStatus(1);
        List<JoinMeetingRespDto> joins = service.joinMeetingDetail(j);
        assertEquals(Lists.newArrayList(joinedOne.getContactId()), joins.stream().map(JoinMeetingRespDto::getCustomerId).collect(Collectors.toList()));
        // The nickname comes from the contact, not from the log's bjy name.
        assertEquals("joined", joins.get(0).getCustomerNickname());
        j.setJoinStatus(0);
        assertEquals(Lists.newArrayList(absent.getContactId()),
                service.joinMeetingDetail(j).stream().map(JoinMeetingRespDto::getCustomerId).collect(Collectors.toList()));
        // The join log was written with source 1, and this source filter leaves no row.
        j.setSource("企业微信");
        assertTrue(service.joinMeetingDetail(j).isEmpty());
    }

    @Test
    void voiceNoticeGivesACallTaskForTheAbsentCountedInTheList() {
        bjy();
        MeetingAddOrModReqDto r = allCustomers(req("voice " + uid(), me));
        r.setVoiceNoticeDeadlineOn(1);
        CallTaskReqDto call = new CallTaskReqDto();
        call.setName("come to the live");
        call.setVoiceContentType(1);
        call.setVoiceContent("the live has started");
        call.setPlanCompleteTime(new Date(System.currentTimeMillis() - 60_000L));
        r.setCallTaskReq(call);
        Meeting m = add(r);
        CallTask task = callTaskMapper.selectByPrimaryKey(m.getDeadlineVoisId());
        assertEquals(m.getId(), task.getFkId());
        assertEquals(1, task.getFkType());
        assertEquals(0, task.getSmsNotice());
        WeworkContact absent = contact("absent");
        // 10_000_000 plus a remainder below 89_999_999 stays within 10_000_000 to 99_999_998,
        // eight digits, so with "139" in front the mobile is always eleven digits.
        store.linkMobile(biz.getId(), "139" + (10_000_000 + Math.abs(uid().hashCode() % 89_999_999)), absent.getCustomerNum());
        sent(m, me, absent, 1);
        unArriveRoomTaskSupport.doTask();

        MeetingListReqDto q = new MeetingListReqDto();
        q.setTitle(m.getTitle());
        MeetingStatisticsVo stats = service.list(q).get(0).getMeetingStatistics();
        assertEquals(1, stats.getNotSendVoisCount());
        assertEquals(0, stats.getVipStudentCount());
        MeetingDetailReqDto d = new MeetingDetailReqDto();
        d.setMeetingId(m.getId());
        assertEquals(1, service.detail(d).getVoiceNoticeDeadlineOn());
        assertEquals(task.getId(), service.detail(d).getCallTaskReq().getCallTaskId());
    }

    @Test
    void liveSalesShareTheAuthorizedLinkWithTheRoom() {
        bjy();
        OfficialAccount account = new OfficialAccount();
        account.setBizId(biz.getId());
        account.setAppId("wxoa" + uid());
        account.setIsDeleted(0);
        account.setUpdateTime(new Date());
        officialAccountMapper.insertSelective(account);
        MeetingAddOrModReqDto r = req("sale " + uid(), me);
        r.setLiveDeliverySwitch(1);
        r.setLiveDeliveryTemplate(1);
        Meeting m = add(r);
        assertEquals(1, m.getLiveDeliveryAuthMode());
        assertEquals(BJY + "web/room/quickenter?code=" + m.getStudentCode() + "${customstr}", m.getOriginMeetingUrl());
        assertNotEquals(m.getOriginMeetingUrl(), m.getMeetingUrl());
        assertEquals(m.getMeetingUrl(), room(m.getRoomId()).getJSONObject("share_info").getString("url"));
        // the playback is handed out through the authorization link too
        m.setStatus(2);
        meetingMapper.updateByPrimaryKeySelective(m);
        PlaybackUrlReqDto p = new PlaybackUrlReqDto();
        p.setId(m.getId());
        // The stored playback URL is the server's own link, while the one returned differs from
        // it.
        String playback = service.getPlaybackUrl(p).getPlaybackUrl();
        assertTrue(reload(m).getPlaybackUrl().startsWith(BJY + "web/playback/index?classid="));
        assertNotEquals(reload(m).getPlaybackUrl(), playback);
        MeetingAddOrModReqDto noTemplate = req("sale " + uid(), me);
        noTemplate.setLiveDeliverySwitch(1);
        // Live delivery without a template is refused before anything is made.
        assertThrows(IllegalArgumentException.class, () -> service.add(noTemplate));
    }

    @Test
    void internalMeetingsCountTheRemindedMembers() {
        bjy();
        Meeting m = new Meeting();
        m.setNum("mt" + uid());
        m.setBizId(biz.getId());
        m.setCorpId(corpId);
        m.setTitle("internal " + uid());
        m.setType(2);
        m.setStatus(1);
        m.setRoomId("7" + uid());
        // An hour before now, on a whole second, with an end an hour from now, so the meeting is
        // under way.
        m.setStartTime(new Date(System.currentTimeMillis() / 1000 * 1000 - 3_600_000L));
        m.setEndTime(new Date(m.getStartTime().getTime() + 7_200_000L));
        m.setLiveDeliverySwitch(0);
        m.setCreateBy(user.getId());
        m.setIsDeleted(0);
        meetingMapper.insertSelective(m);
        QyRemind remind = new QyRemind();
        remind.setBizId(biz.getId());
        remind.setCorpId(corpId);
        // bizType 1 with fkId is what ties this reminder to the meeting.
        remind.setBizType(1);
        remind.setFkId(m.getId());
        remind.setStatus(1);
        remind.setIsDeleted(0);
        remindMapper.insertSelective(remind);
        WeworkUser third = member("third");
        for (WeworkUser u : Lists.newArrayList(me, other, third)) {
            QyRemindDetail d = new QyRemindDetail();
            d.setRemindId(remind.getId());
            d.setBizId(biz.getId());
            d.setCorpId(corpId);
            d.setWeworkUserNum(u.getNum());
            // third is the only member whose detail is unsent.
            d.setIsSend(u != third);
            d.setIsDeleted(0);
            remindDetailMapper.insertSelective(d);
        }
        // Empty contact id: a member's own join, which counts for internal meetings.
        joined(m, me, "", "b" + uid());

        MeetingListReqDto q = new MeetingListReqDto();
        q.setTitle(m.getTitle());
        MeetingRespDto row = service.list(q).get(0);
        // Predicted 3 counts all details, real 2 the sent ones, joined 1 is me, and not joined 1
        // is other; third, never sent, is in neither.
        assertEquals(3, row.getPredictRemindNum());
        assertEquals(2, row.getRealRemindNum());
        assertEquals(1, row.getJoinMeetingNum());
        assertEquals(1, row.getUnJoinMeetingNum());

        JoinMeetingReqDto j = new JoinMeetingReqDto();
        j.setMeetingId(m.getId());
        assertEquals(3, service.joinMeetingDetail(j).size());
        j.setSendStatus(1);
        j.setJoinStatus(0);
        // Sent but not joined leaves only other; sent and joined leaves only me.
        assertEquals(Lists.newArrayList(other.getNum()),
                service.joinMeetingDetail(j).stream().map(JoinMeetingRespDto::getWeworkUserNum).collect(Collectors.toList()));
        j.setJoinStatus(1);
        assertEquals(Lists.newArrayList(me.getNum()),
                service.joinMeetingDetail(j).stream().map(JoinMeetingRespDto::getWeworkUserNum).collect(Collectors.toList()));
        JoinMeetingDetailByMemberReqDto byOther = new JoinMeetingDetailByMemberReqDto();
        byOther.setMeetingId(m.getId());
        byOther.setWeworkUserNum(other.getNum());
        assertEquals(1, service.joinMeetingDetailByMember(byOther).getUnJoinMeetingNum());
        TransferListReq transfers = new TransferListReq();
        transfers.setMeetingId(m.getId());
        transfers.setWeworkUserNum(me.getNum());
        // me's single join log gives one transfer entry.
        assertEquals(1, service.getTransferList(transfers).size());
    }

    @Test
    void membersAndCustomersSeeTheirOwnMeetingsAndJoins() {
        bjy();
        Meeting m = add(req("views " + uid(), me, other));
        // Shared only with other and never sent to c, so each customer list below holds only m.
        add(req("views " + uid(), other));
        WeworkContact c = contact("fan");
        sent(m, me, c, 1);
        String fan = "b" + uid();
        joined(m, me, c.getContactId(), fan);
        joined(m, me, c.getContactId(), "b" + uid());

        SideMeetingListReqDto side = new SideMeetingListReqDto();
        side.setWeworkContactId(c.getContactId());
        side.setIsAll(0);
        // isAll 0 and 1 both give only m here, since c was sent m alone.
        assertEquals(Lists.newArrayList(m.getId()), service.sideBarList(side).stream().map(MeetingRespDto::getMeetingId).collect(Collectors.toList()));
        side.setIsAll(1);
        assertEquals(Lists.newArrayList(m.getId()), service.sideBarList(side).stream().map(MeetingRespDto::getMeetingId).collect(Collectors.toList()));
        side.setWeworkContactId(null);
        // Without a contact id sideBarList answers null rather than an empty list.
        assertNull(service.sideBarList(side));

        InvitedCustomerReqDto invited = new InvitedCustomerReqDto();
        invited.setMeetingId(m.getId());
        List<InvitedCustomerRespDto> guests = service.invitedCustomerDetail(invited);
        // Two join logs but one invited customer, so one row, with the customer's nickname and the
        // member's name.
        assertEquals(1, guests.size());
        assertEquals("fan", guests.get(0).getCustomerNickname());
        assertEquals("me", guests.get(0).getMemberNickname());

        TransferListReq transfers = new TransferListReq();
        transfers.setMeetingId(m.getId());
        transfers.setWeworkUserNum(me.getNum());
        transfers.setContactId(c.getContactId());
        // One entry per join log of this member and customer, each with the 1800 s stay written by
        // joined().
        assertEquals(2, service.getTransferList(transfers).size());
        assertEquals(1800, service.getTransferList(transfers).get(0).getDuration());

        JoinMeetingCountReqDto counts = new JoinMeetingCountReqDto();
        counts.setMeetingId(m.getId());
        counts.setCustomerBjyNumber(fan);
        List<JoinMeetingCountRespDto> joins = service.joinMeetingCountDetail(counts);
        // Filtering by fan's bjy number keeps only the one of the two visits made under it.
        assertEquals(1, joins.size());
        assertEquals(m.getTitle(), joins.get(0).getMeetingTitle());

        CustomerMeettingReq customer = new CustomerMeettingReq();
        customer.setContactId(c.getContactId());
        List<SimpleMeetingDto> attended = service.getCustomerMeeting(customer);
        assertEquals(Lists.newArrayList(m.getId()), attended.stream().map(SimpleMeetingDto::getId).collect(Collectors.toList()));
        assertEquals(2, attended.get(0).getJoinQuitCount());
        // Two stays of 1800 s against a meeting of 3600 s give the asserted 1.0000.
        assertEquals("1.0000", attended.get(0).getCompletePercent());
        // A request with no contact id gives an empty list, unlike sideBarList's null.
        assertTrue(service.getCustomerMeeting(new CustomerMeettingReq()).isEmpty());
    }

    @Test
    void sidebarShowsTheMeetingsSharedWithTheMemberAndWhoBooked() {
        bjy();
        // The logged-in user record is given me's num so the sidebar can match share rows to it.
        user.setWeworkUserNum(me.getNum());
        userMapper.updateByPrimaryKeySelective(user);
        Meeting shared = add(req("side " + uid(), other, me));
        Meeting notShared = add(req("side " + uid(), other));
        for (Meeting m : Lists.newArrayList(shared, notShared)) {
            // Moving creator and updater off the operator leaves the share row as the only link to
            // me, so notShared, shared only with other, must drop out.
            m.setCreateBy(-7L);
            m.setUpdateBy(-7L);
            meetingMapper.updateByPrimaryKeySelective(m);
        }
        // the member sent the link to two customers; the one in the chat has booked it
        WeworkContact c = contact("booker");
        // Both customers get the link, but only c is used as the chat below, so its row is the one
        // read with the booked filter.
        for (WeworkContact to : Lists.newArrayList(contact("another"), c)) {
            SendMeetingMaterialReqDto s = new SendMeetingMaterialReqDto();
            s.setMeetingId(shared.getId());
            s.setWeworkContactId(to.getContactId());
            s.setOperateType(1);
            service.sendMeetingMaterial(s);
        }
        MeetingListReqDto q = new MeetingListReqDto();
        q.setPageDto(new PageDto());
        List<MeetingRespDto> mine = service.getWeworkSidebarMeetingList(q);
        assertEquals(Lists.newArrayList(shared.getId()), mine.stream().map(MeetingRespDto::getMeetingId).collect(Collectors.toList()));
        // In the sidebar ${nickname} becomes "me" and ${customstr} is dropped, leaving the plain
        // meeting URL.
        assertEquals("me invites you: " + shared.getMeetingUrl() + " room " + shared.getStudentCode(), mine.get(0).getMeetingInfo());
        assertEquals("未预约", mine.get(0).getSendStatusDesc());
        q.setWeworkContactId(c.getContactId());
        q.setSendStatus(1);
        // With the chat's contact id and sendStatus 1, the same meeting is returned with the
        // booked label.
        List<MeetingRespDto> booked = service.getWeworkSidebarMeetingList(q);
        assertEquals(Lists.newArrayList(shared.getId()), booked.stream().map(MeetingRespDto::getMeetingId).collect(Collectors.toList()));
        assertEquals("已预约", booked.get(0).getSendStatusDesc());
    }

    @Test
    void inviteLinkCarriesOneTraceCodePerCustomer() {
        bjy();
        Meeting m = add(req("invite " + uid(), me));
        WeworkContact c = contact("guest");
        SendMeetingMaterialReqDto s = new SendMeetingMaterialReqDto();
        s.setMeetingId(m.getId());
        s.setWeworkContactId(c.getContactId());
        s.setOperateType(1);
        // operateType 1 sends the material and returns the filled text under the key meetingInfo.
        String link = service.sendMeetingMaterial(s).get("meetingInfo");
        MeetingSendDetail detail = sendDetailMapper.querySendDetailByParams(m.getId(), me.getNum(), c.getContactId(), "-1");
        assertEquals(1, detail.getSendStatus());
        // ${customstr} becomes "&customstr=" plus the trace code saved on the send detail, and the
        // detail's status becomes 1.
        String url = BJY + "web/room/quickenter?code=" + m.getStudentCode() + "&customstr=" + detail.getTraceCode();
        assertEquals("me invites you: " + url + " room " + m.getStudentCode(), link);
        // A second send to the same customer returns the same link, so the trace code is made once
        // and reused.
        assertEquals(link, service.sendMeetingMaterial(s).get("meetingInfo"));
        s.setOperateType(0);
        // operateType 0 returns an empty map but still marks isSendMaterial 1 on the same
        // send-detail row.
        assertTrue(service.sendMeetingMaterial(s).isEmpty());
        assertEquals(1, sendDetailMapper.querySendDetailByParams(m.getId(), me.getNum(), c.getContactId(), "-1").getIsSendMaterial());

        // the customer's page lists the meetings the member sent it
        MeetingListReqDto q = new MeetingListReqDto();
        q.setWeworkContactId(c.getContactId());
        q.setPageDto(new PageDto());
        // With a contact id, list returns the meetings sent to that customer, labelled as sent.
        List<MeetingRespDto> sentToGuest = service.list(q);
        assertEquals(Lists.newArrayList(m.getId()), sentToGuest.stream().map(MeetingRespDto::getMeetingId).collect(Collectors.toList()));
        assertEquals("已发送", sentToGuest.get(0).getSendStatusDesc());
    }

    @Test
    void goodsClickOfAnInvitedCustomerBecomesOneVisitEvent() {
        bjy();
        Meeting m = add(req("goods " + uid(), me));
        WeworkContact c = contact("buyer");
        SendMeetingMaterialReqDto s = new SendMeetingMaterialReqDto();
        s.setMeetingId(m.getId());
        s.setWeworkContactId(c.getContactId());
        s.setOperateType(1);
        service.sendMeetingMaterial(s);
        GoodsClickReq click = new GoodsClickReq();
        click.setAccessNum("acc" + uid());
        click.setMeetingId(m.getNum());
        click.setProductId("p" + uid());
        // The trace code from the send is what links the click back to the customer.
        click.setCustomerStr(sendDetailMapper.querySendDetailByParams(m.getId(), me.getNum(), c.getContactId(), "-1").getTraceCode());
        click.setBjyNumber("b" + uid());
        service.meetingGoodsClickReport(click);
        // Reported twice with the same access num, yet only one log row and one visit event
        // result.
        service.meetingGoodsClickReport(click);
        MeetingGoodsClickLog log = new MeetingGoodsClickLog();
        log.setNum(click.getAccessNum());
        // The log's info id is the contact id resolved from the trace code.
        assertEquals(c.getContactId(), clickLogMapper.selectOne(log).getInfoId());
        List<Object> events = store.existing(biz.getId(), c.getCustomerNum()).getEvents();
        assertEquals(1, events.size());
        assertEquals(m.getId(), ((CustomerEventReq) events.get(0)).getEventData().getModule().getMeetingId());
        // A meeting num that does not exist makes the report throw.
        click.setMeetingId("none" + uid());
        assertThrows(BusinessException.class, () -> service.meetingGoodsClickReport(click));
    }

    @Test
    void optionsAssociationsAndMaterialsOfTheBusinessMeetings() {
        bjy();
        MeetingAddOrModReqDto r = req("pick " + uid(), me);
        UniformMsgDto image = new UniformMsgDto();
        image.setMsgType("image");
        image.setFile(new FileDto());
        // A path the local server does not serve, so the image is stored as given in the content
        // list.
        image.getFile().setFileUrl(STUB + "none/" + uid() + ".png");
        r.getContentList().add(image);
        Meeting m = add(r);
        assertEquals(Lists.newArrayList(m.getNum()),
                service.getBDataOption(r.getTitle(), null).stream().map(BDataValueDto::getValue).collect(Collectors.toList()));
        assertEquals(Lists.newArrayList(r.getTitle()),
                service.getBDataValues(" " + m.getNum() + ", ," + m.getNum()).stream().map(BDataValueDto::getLabel).collect(Collectors.toList()));
        AssociateMeetingReqDto a = new AssociateMeetingReqDto();
        a.setTitle(r.getTitle());
        assertEquals(m.getMeetingInfo(), service.associateMeetingList(a).get(0).getMeetingInfo());

        IdDto id = new IdDto();
        id.setId(m.getId());
        List<UniformMsgDto> materials = service.getMaterialDetail(id);
        // Of the two content items only the image comes back; the meeting-type item is left out of
        // the materials.
        assertEquals(Lists.newArrayList("image"), materials.stream().map(UniformMsgDto::getMsgType).collect(Collectors.toList()));
        id.setId(-1L);
        // An unknown id throws here, unlike detail, which answers null.
        assertThrows(BusinessException.class, () -> service.getMaterialDetail(id));
    }

    @Test
    void playbackUrlOnlyOnceTheMeetingRan() {
        bjy();
        Meeting m = add(req("playback " + uid(), me));
        PlaybackUrlReqDto p = new PlaybackUrlReqDto();
        p.setId(m.getId());
        // A meeting still at status 0 is refused.
        assertThrows(BusinessException.class, () -> service.getPlaybackUrl(p));
        m.setStatus(2);
        meetingMapper.updateByPrimaryKeySelective(m);
        String url = service.getPlaybackUrl(p).getPlaybackUrl();
        // Built on the meeting's room id with a token starting "pb_".
        assertTrue(url.startsWith(BJY + "web/playback/index?classid=" + m.getRoomId() + "&token=pb_"), url);
        // The URL is stored on the row and returned unchanged by later calls.
        assertEquals(url, reload(m).getPlaybackUrl());
        assertEquals(url, service.getPlaybackUrl(p).getPlaybackUrl());
    }

    @Test
    void roomChatIsSyncedOnceAndListedWithTheCustomer() {
        bjy();
        MeetingAddOrModReqDto r = req("chat " + uid(), me);
        r.setLiveDeliverySwitch(1);
        r.setLiveDeliveryTemplate(1);
        Meeting m = add(r);
        WeworkContact c = contact("talker");
        String number = "b" + uid();
        joined(m, me, c.getContactId(), number);
        MeetingCustomerInfo viewer = new MeetingCustomerInfo();
        viewer.setNum("ci" + uid());
        viewer.setBizId(biz.getId());
        viewer.setMeetingId(m.getId());
        viewer.setBjyNumber(number);
        viewer.setSendMsgCount(0);
        viewer.setIsDeleted(0);
        customerInfoMapper.insertSelective(viewer);
        Map<String, Object> chat = new HashMap<>();
        chat.put("partner_id", setting.getBjyId());
        chat.put("room_id", m.getRoomId());
        chat.put("user_number", number);
        chat.put("user_name", "viewer");
        chat.put("content", "hello teacher");
        chat.put("time", "2030-01-02 13:04:05");
        // Adds one chat line to the server's record for this room, sent by the viewer's bjy
        // number.
        new RestTemplate().postForObject(STUB + "stub/bjy/live/chat", JSON.toJSONString(chat), String.class);
        service.syncMeetingRoomChatDetail(reload(m), setting);
        // Syncing twice leaves the count at 1, so messages already synced are not counted again.
        service.syncMeetingRoomChatDetail(reload(m), setting);
        assertEquals(1, customerInfoMapper.selectByPrimaryKey(viewer.getId()).getSendMsgCount());

        MeetingChatListRequestDto q = new MeetingChatListRequestDto();
        q.setMeetingId(m.getId());
        q.setPageDto(new PageDto());
        List<MeetingChatListResponseDto> list = service.getChatListForMeeting(q);
        assertEquals(1, list.size());
        assertEquals("hello teacher", list.get(0).getContent());
        // The contact and its name come from the join log whose bjy number matches the chat's user
        // number.
        assertEquals(c.getContactId(), list.get(0).getContactId());
        assertEquals("talker", list.get(0).getContactName());
        q.setMeetingId(-1);
        // An id with no meeting is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.getChatListForMeeting(q));
    }
}
