/*
 * Tests relay rooms for a meeting's live room. room creates a real room at the live service with
 * the inherited account, and meeting stores a meeting on a room. addReq and modReq build requests;
 * local reads relay rows from the database and list asks the relay service, so a test can check
 * both. The second test changes the inherited setting to reach the failure paths.
 */
package com.syrizo.scrm.meeting.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.meeting.dto.MeetingRelayQueryParam;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjy;
import com.syrizo.scrm.dal.meeting.entity.MeetingRelay;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingRelayMapper;
import com.syrizo.scrm.meeting.dto.reponse.MeetingRelayListResp;
import com.syrizo.scrm.meeting.dto.request.AddOrEditLiveRequestDto;
import com.syrizo.scrm.meeting.dto.request.MeetingRelayAddReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelayListReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelayModReq;
import com.syrizo.scrm.meeting.dto.request.MeetingRelaySelectReq;
import com.syrizo.scrm.meeting.dto.request.RelayListDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingRelayService;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The relay rooms of a meeting's live room: chosen among the corp's other rooms, added, enabled and removed, here and at the live service. */
@SpringBootTest(classes = Main.class)
class MeetingRelayServiceImplTest extends LiveAccountTestSupport {
    @Autowired MeetingRelayService relayService;
    @Autowired BaijiacloudApiService bjy;
    @Autowired MeetingMapper meetingMapper;
    @Autowired MeetingRelayMapper relayMapper;
    @Autowired MeetingBjyMapper meetingBjyMapper;

    String room(String title) {
        AddOrEditLiveRequestDto r = new AddOrEditLiveRequestDto();
        r.setPartnerId(setting.getBjyId());
        r.setPartnerKey(setting.getBjyKey());
        r.setPrivateDomain(setting.getDominSite());
        r.setName(title);
        r.setStartTime(1_900_000_000_000L);
        // The end is 3,600,000 ms, one hour, after the start.
        r.setEndTime(1_900_003_600_000L);
        r.setType(2);
        r.setIsPrivate(0);
        r.setLiveSellTemplate(0);
        // The room id returned by the live service is what meetings and relays refer to.
        return bjy.createRoom(r).getRoomId();
    }

    Meeting meeting(String roomId) {
        Meeting m = new Meeting();
        m.setBizId(bizId);
        m.setCorpId(corpId);
        m.setTitle("会议");
        m.setType(1);
        m.setStatus(0);
        m.setRoomId(roomId);
        m.setIsDeleted(0);
        meetingMapper.insertSelective(m);
        return m;
    }

    MeetingRelayAddReq addReq(Long meetingId, String... relayRoomIds) {
        MeetingRelayAddReq req = new MeetingRelayAddReq();
        req.setMeetingId(meetingId);
        req.setRelayList(Arrays.stream(relayRoomIds).map(id -> {
            RelayListDto d = new RelayListDto();
            d.setRelayRoomId(id);
            // Each relay gets the title "t" + room id, which is checked after the add.
            d.setTitle("t" + id);
            return d;
        }).collect(Collectors.toList()));
        return req;
    }

    MeetingRelayModReq modReq(String roomId, String relayRoomId, Integer enable) {
        MeetingRelayModReq req = new MeetingRelayModReq();
        req.setRoomId(roomId);
        req.setRelayRoomId(relayRoomId);
        req.setIsEnable(enable);
        return req;
    }

    List<MeetingRelay> local(Long meetingId) {
        MeetingRelayQueryParam q = new MeetingRelayQueryParam();
        q.setBizId(bizId);
        q.setMeetingId(meetingId);
        // The rows are filtered by both this business and the meeting.
        return relayMapper.queryListByCondition(q);
    }

    List<MeetingRelayListResp> list(Long meetingId) {
        MeetingRelayListReq req = new MeetingRelayListReq();
        req.setMeetingId(meetingId);
        return relayService.list(req);
    }

    @Test
    void relaysAreChosenAddedEnabledAndRemoved() {
        String main = room("主会场");
        String b = room("分会场B");
        String c = room("分会场C");
        Meeting m = meeting(main);
        // the start of a relay room the corp keeps is copied onto the relay
        MeetingBjy kept = new MeetingBjy();
        kept.setBizId(bizId);
        kept.setCorpId(corpId);
        kept.setRoomId(b);
        kept.setStartTime(new Date(1_900_000_000_000L));
        kept.setIsDeleted(0);
        // A stored room row for b with a start time. The add copies this start onto b's relay.
        meetingBjyMapper.insertSelective(kept);

        MeetingRelaySelectReq select = new MeetingRelaySelectReq();
        select.setMeetingId(m.getId());
        select.setPageDto(new PageDto());
        // Only b and c are offered, in that order, not the meeting's own room. The total of 2 is
        // written back into the page dto.
        assertEquals(Arrays.asList(b, c), relayService.selectLive(select).stream().map(RelayListDto::getRelayRoomId).collect(Collectors.toList()));
        assertEquals(2, select.getPageDto().getCount());
        // The query narrows the offer by room title.
        select.setQuery("分会场C");
        assertEquals(Arrays.asList(c), relayService.selectLive(select).stream().map(RelayListDto::getRelayRoomId).collect(Collectors.toList()));

        relayService.add(addReq(m.getId(), b, c));
        assertEquals(Arrays.asList("t" + b, "t" + c), local(m.getId()).stream().map(MeetingRelay::getTitle).sorted().collect(Collectors.toList()));
        assertEquals(new Date(1_900_000_000_000L), local(m.getId()).stream().filter(r -> b.equals(r.getRelayRoomId())).findFirst().get().getStartTime());
        List<MeetingRelayListResp> relays = list(m.getId());
        assertEquals(2, relays.size());
        MeetingRelayListResp relayB = relays.stream().filter(r -> b.equals(r.getRelayRoomId())).findFirst().get();
        // A newly added relay starts disabled.
        assertEquals(0, relayB.getIsEnable());
        // The end equals the one given when room b was created.
        assertEquals(new Date(1_900_003_600_000L), relayB.getEndTime());
        // The query is still "分会场C", so the select is empty once C is a relay.
        assertTrue(relayService.selectLive(select).isEmpty());

        // Enabling names both the meeting's room and the relay room.
        relayService.enable(modReq(main, b, 1));
        assertEquals(1, local(m.getId()).stream().filter(r -> b.equals(r.getRelayRoomId())).findFirst().get().getIsEnable());
        assertEquals(1, list(m.getId()).stream().filter(r -> b.equals(r.getRelayRoomId())).findFirst().get().getIsEnable());

        // a new list replaces the old: C is taken out, here and there
        relayService.add(addReq(m.getId(), b));
        assertEquals(Arrays.asList(b), local(m.getId()).stream().map(MeetingRelay::getRelayRoomId).collect(Collectors.toList()));
        assertEquals(Arrays.asList(b), list(m.getId()).stream().map(MeetingRelayListResp::getRelayRoomId).collect(Collectors.toList()));

        // Deleting needs only the two room ids, so the enable flag is null.
        relayService.delete(modReq(main, b, null));
        assertTrue(local(m.getId()).isEmpty());
        assertTrue(list(m.getId()).isEmpty());
    }

    @Test
    void meetingsWithoutRoomsOrAccountsAndRefusedRelays() {
        Meeting noRoom = meeting(null);
        // A meeting without a room lists no relays, but adding to it fails.
        assertTrue(list(noRoom.getId()).isEmpty());
        assertEquals("会议关联的主房间号为空", assertThrows(IllegalArgumentException.class,
                () -> relayService.add(addReq(noRoom.getId(), "1"))).getMessage());
        // another business's meeting is not found
        Meeting foreign = meeting("x");
        // Moving the meeting to bizId + 1 hides it from the current business.
        foreign.setBizId(bizId + 1);
        meetingMapper.updateByPrimaryKeySelective(foreign);
        assertEquals("根据会议Id无法查询到会议", assertThrows(IllegalArgumentException.class, () -> list(foreign.getId())).getMessage());

        String main = room("主");
        String other = room("未转播");
        Meeting m = meeting(main);
        // enabling a room that is not relayed: the service's refusal, nothing stored
        assertEquals("room not found: " + other, assertThrows(BusinessException.class,
                () -> relayService.enable(modReq(main, other, 1))).getMessage());
        assertTrue(local(m.getId()).isEmpty());

        // the live service unreachable: the list is empty, adding fails
        setting.setDominSite("http://127.0.0.1:1/");
        settingMapper.updateByPrimaryKeySelective(setting);
        // An unreachable live service gives an empty list rather than an error, while the add
        // fails and stores nothing.
        assertTrue(list(m.getId()).isEmpty());
        assertThrows(BusinessException.class, () -> relayService.add(addReq(m.getId(), other)));
        assertTrue(local(m.getId()).isEmpty());

        // With the setting marked deleted, the business has no live account, and listing fails
        // with an illegal argument.
        setting.setIsDeleted(1);
        settingMapper.updateByPrimaryKeySelective(setting);
        assertEquals("未设置百家云会议配置信息", assertThrows(IllegalArgumentException.class, () -> list(m.getId())).getMessage());
    }
}
