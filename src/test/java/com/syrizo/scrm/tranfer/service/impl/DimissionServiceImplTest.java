/*
 * Exercises DimissionService on data built per test with the base class's helpers (departed,
 * member, waitingCustomer, tag, contacts, customerRow, dimission) and the room helpers here. Each
 * test makes departed members with customers and group chats waiting to be handed over. It then
 * checks the lists and counts of what waits, the hand-over calls made to WeChat Work with their
 * per-item outcome, and the records left afterwards. A waiting customer has status -1, and 2 once
 * a transfer has started. A waiting chat has status 0, and 1 once moved. The departed member's
 * counters follow each success.
 */
package com.syrizo.scrm.tranfer.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkRoomJoinQuitLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkRoomJoinQuitLogMapper;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.dal.transfer.entity.DimissionAllocateRecord;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUser;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserCustomer;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserRoom;
import com.syrizo.scrm.dal.transfer.mapper.DimissionAllocateRecordMapper;
import com.syrizo.scrm.dal.transfer.mapper.DimissionWeworkUserRoomMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.tranfer.dto.request.AllocateContactReqDto;
import com.syrizo.scrm.tranfer.dto.request.AllocateCountReqDto;
import com.syrizo.scrm.tranfer.dto.request.AllocateReqDto;
import com.syrizo.scrm.tranfer.dto.request.AllocateRoomReqDto;
import com.syrizo.scrm.tranfer.dto.request.CustomerReqDto;
import com.syrizo.scrm.tranfer.dto.request.DimissionWeworkUserListReqDto;
import com.syrizo.scrm.tranfer.dto.request.RoomReqDto;
import com.syrizo.scrm.tranfer.dto.request.SelectParams;
import com.syrizo.scrm.tranfer.dto.response.AllocateCountRespDto;
import com.syrizo.scrm.tranfer.dto.response.AllocateResultRespDto;
import com.syrizo.scrm.tranfer.dto.response.CustomerRespDto;
import com.syrizo.scrm.tranfer.dto.response.DimissionWeworkUserRespDto;
import com.syrizo.scrm.tranfer.dto.response.RoomRespDto;
import com.syrizo.scrm.tranfer.service.DimissionService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Departed members' customers and group chats: what waits, handing it to a member through WeChat Work, and the records. */
@SpringBootTest(classes = Main.class)
class DimissionServiceImplTest extends TransferTestBase {
    @Autowired DimissionService dimissionService;
    @Autowired DimissionWeworkUserRoomMapper dimissionRoomMapper;
    @Autowired DimissionAllocateRecordMapper allocateRecordMapper;
    @Autowired WeworkChatRoomMapper chatRoomMapper;
    @Autowired WeworkChatRoomRelationMapper chatRoomRelationMapper;
    @Autowired WeworkRoomJoinQuitLogMapper joinQuitLogMapper;
    @Autowired WeworkContactMobileMapper contactMobileMapper;
    @Autowired WeworkContactLogMapper contactLogMapper;
    @Autowired ChannelMapper channelMapper;
    @Autowired SettingMapper settingMapper;
    @Autowired ObjectMapper objectMapper;

    /** A group chat the departed member owned and left waiting; WeChat Work knows it unless told otherwise. */
    String waitingRoom(WeworkUser w, String name, boolean known) throws Exception {
        // The chat starts with status 0 and w as owner. Its room id is random, so chats of
        // different tests never share an id.
        WeworkChatRoom room = new WeworkChatRoom();
        room.setBizId(bizId);
        room.setCorpId(corpId);
        room.setWeworkRoomId("wr" + UUID.randomUUID().toString().replace("-", ""));
        room.setOwner(w.getWeworkUserId());
        room.setName(name);
        room.setStatus(0);
        room.setBuildRoomTime(new Date());
        chatRoomMapper.insertSelective(room);
        // Only a known chat is registered with WeChat Work through stub, with w as owner. Handing
        // over an unknown chat fails, as the allocateRoom test shows with error 90501.
        if (known) {
            stub("groupchats", "chat_id", room.getWeworkRoomId(), "owner", w.getWeworkUserId());
        }
        DimissionWeworkUserRoom r = new DimissionWeworkUserRoom();
        r.setBizId(bizId);
        r.setCorpId(corpId);
        r.setWeworkUserNum(w.getNum());
        r.setWeworkRoomId(room.getWeworkRoomId());
        dimissionRoomMapper.batchInsert(Collections.singletonList(r));
        // The departed member's waitAllocateRoomCount is raised by hand to match the waiting rows,
        // because the member list and the counts report this counter.
        DimissionWeworkUser d = dimission(w);
        d.setWaitAllocateRoomCount(d.getWaitAllocateRoomCount() + 1);
        dimissionUserMapper.updateByPrimaryKeySelective(d);
        return room.getWeworkRoomId();
    }

    /**
     * Finds the waiting-room row of a chat in this corp. selectOne needs corpId plus room id to
     * match at most one row.
     */
    DimissionWeworkUserRoom roomRow(String roomId) {
        DimissionWeworkUserRoom r = new DimissionWeworkUserRoom();
        r.setCorpId(corpId);
        r.setWeworkRoomId(roomId);
        return dimissionRoomMapper.selectOne(r);
    }

    /**
     * The allocation record of one customer or chat, found by its target id within the corp.
     */
    DimissionAllocateRecord record(String targetId) {
        DimissionAllocateRecord r = new DimissionAllocateRecord();
        r.setCorpId(corpId);
        r.setTargetId(targetId);
        return allocateRecordMapper.selectOne(r);
    }

    /**
     * With isSelectAll false the service takes only the given roomIds. Both members are passed by
     * num, not by their WeChat Work user id.
     */
    AllocateRoomReqDto rooms(WeworkUser from, WeworkUser to, String... roomIds) {
        AllocateRoomReqDto req = new AllocateRoomReqDto();
        req.setIsSelectAll(false);
        req.setWeworkUserId(from.getNum());
        req.setTakeoverUserId(to.getNum());
        req.setRoomIds(new HashSet<>(Arrays.asList(roomIds)));
        return req;
    }

    /**
     * The two sorted overloads turn ids into sorted lists, so comparisons ignore the order the
     * service returns them in.
     */
    static <T> List<String> sorted(List<T> list, java.util.function.Function<T, String> id) {
        return list.stream().map(id).sorted().collect(Collectors.toList());
    }

    static List<String> sorted(String... ids) {
        return Arrays.stream(ids).sorted().collect(Collectors.toList());
    }

    @Test
    void departedMembersAreListedWithWhatTheyLeftWaiting() throws Exception {
        WeworkUser dora = departed("dora", true), bob = member("bob");
        String lilei = waitingCustomer(dora, "Li Lei"), han = waitingCustomer(dora, "Han Meimei");
        String tagId = tag(dora, lilei, "gold");
        String roomA = waitingRoom(dora, "Room A", true), roomB = waitingRoom(dora, "Room B", true);
        // One undeleted member relation gives Room A a member count of 1.
        WeworkChatRoomRelation member = new WeworkChatRoomRelation();
        member.setCorpId(corpId);
        member.setWeworkRoomId(roomA);
        member.setMemberId(lilei);
        member.setIsDeleted(0);
        chatRoomRelationMapper.insertSelective(member);
        // A join log with memChangeNum 3 and a quit log with 1 give Room A join and quit counts of
        // 3 and 1.
        joinQuitLog(roomA, 3, false);
        joinQuitLog(roomA, 1, true);

        DimissionWeworkUserListReqDto usersReq = new DimissionWeworkUserListReqDto();
        usersReq.setPageDto(page());
        List<DimissionWeworkUserRespDto> users = dimissionService.weworkUserList(usersReq);
        assertEquals(1, users.size());
        DimissionWeworkUserRespDto user = users.get(0);
        assertEquals(dora.getNum(), user.getWeworkUserId());
        assertEquals("dora", user.getWeworkUserName());
        assertEquals(2, user.getWaitAllocateCustomerCount());
        assertEquals(2, user.getWaitAllocateRoomCount());
        // The names along the member's first department path, from HQ down to Sales.
        assertEquals(Arrays.asList("HQ", "Sales"), user.getNodes().get(0).stream().map(n -> n.getName()).collect(Collectors.toList()));

        CustomerReqDto customersReq = new CustomerReqDto();
        customersReq.setWeworkUserId(dora.getNum());
        customersReq.setPageDto(page());
        List<CustomerRespDto> customers = dimissionService.waitAllocateCustomerList(customersReq);
        // The service writes the total into the request's page object, 2 here.
        assertEquals(2, customersReq.getPageDto().getCount());
        assertEquals(sorted(lilei, han), sorted(customers, CustomerRespDto::getWeworkContactId));
        CustomerRespDto first = customers.stream().filter(c -> c.getWeworkContactId().equals(lilei)).findFirst().get();
        assertEquals("Li Lei", first.getName());
        assertEquals(Collections.singletonList("gold"), first.getWeworkTagNames());
        // The query matches by name, so "Han" finds only Han Meimei. tagIds then filter by tag,
        // finding only Li Lei, who is tagged gold.
        customersReq.setQuery("Han");
        assertEquals(Collections.singletonList(han), sorted(dimissionService.waitAllocateCustomerList(customersReq), CustomerRespDto::getWeworkContactId));
        customersReq.setQuery(null);
        customersReq.setTagIds(Collections.singleton(tagId));
        assertEquals(Collections.singletonList(lilei), sorted(dimissionService.waitAllocateCustomerList(customersReq), CustomerRespDto::getWeworkContactId));

        RoomReqDto roomsReq = new RoomReqDto();
        roomsReq.setWeworkUserId(dora.getNum());
        roomsReq.setPageDto(page());
        List<RoomRespDto> rooms = dimissionService.waitAllocateRoomList(roomsReq);
        assertEquals(sorted(roomA, roomB), sorted(rooms, RoomRespDto::getRoomId));
        RoomRespDto a = rooms.stream().filter(r -> r.getRoomId().equals(roomA)).findFirst().get();
        assertEquals("Room A", a.getName());
        assertEquals("dora", a.getOwnerName());
        assertEquals(1, a.getMemberCount());
        assertEquals(3, a.getJoinRoomCount());
        assertEquals(1, a.getQuitRoomCount());
        roomsReq.setName("Room B");
        assertEquals(Collections.singletonList(roomB), sorted(dimissionService.waitAllocateRoomList(roomsReq), RoomRespDto::getRoomId));

        AllocateCountReqDto countReq = new AllocateCountReqDto();
        countReq.setIsSelectAll(false);
        countReq.setWeworkUserIds(Collections.singletonList(dora.getNum()));
        // Counts for the listed member, for select all, and for select all within department 1 all
        // come to 2 customers and 2 chats. Narrowing to bob, a member with nothing waiting, gives
        // 0 and 0.
        assertCount(2, 2, dimissionService.getWaitAllocateCount(countReq));
        countReq.setIsSelectAll(true);
        assertCount(2, 2, dimissionService.getWaitAllocateCount(countReq));
        SelectParams params = new SelectParams();
        params.setWeworkDepartmentId(1);
        countReq.setSelectParams(params);
        assertCount(2, 2, dimissionService.getWaitAllocateCount(countReq));
        params.setWeworkUserId(bob.getNum());
        assertCount(0, 0, dimissionService.getWaitAllocateCount(countReq));
    }

    /**
     * A join log sets joinTime and a quit log sets quitTime with isDeleted 1. memChangeNum is how
     * many members the log counts.
     */
    void joinQuitLog(String roomId, int members, boolean quit) {
        WeworkRoomJoinQuitLog log = new WeworkRoomJoinQuitLog();
        log.setCorpId(corpId);
        log.setWeworkRoomId(roomId);
        log.setMemChangeNum(members);
        log.setIsDeleted(quit ? 1 : 0);
        log.setJoinTime(quit ? null : new Date());
        log.setQuitTime(quit ? new Date() : null);
        joinQuitLogMapper.insertSelective(log);
    }

    static void assertCount(int customers, int rooms, AllocateCountRespDto count) {
        assertEquals(customers, count.getCustomerCount());
        assertEquals(rooms, count.getRoomCount());
    }

    @Test
    void waitingCustomersAreFoundByAddTimeChannelAndRemarkMobile() throws Exception {
        WeworkUser dora = departed("dora", true), tom = member("tom");
        String fromFair = waitingCustomer(dora, "Li Lei"), old = waitingCustomer(dora, "Han Meimei");
        WeworkContactRelation probe = new WeworkContactRelation();
        probe.setCorpId(corpId);
        probe.setContactId(old);
        WeworkContactRelation relation = relationMapper.selectOne(probe);
        // Han Meimei's relation is dated a year back, so time filters starting within the last
        // month exclude her.
        relation.setAddTime(DateUtil.getDateAddDay(new Date(), -365));
        relationMapper.updateByPrimaryKeySelective(relation);
        Channel fair = new Channel();
        fair.setBizId(bizId);
        fair.setCorpId(corpId);
        fair.setNum("ch" + uid);
        fair.setName("Fair");
        fair.setIsDeleted(0);
        channelMapper.insertSelective(fair);
        // A contact log ties Li Lei to channel Fair. This fills channelName and lets the channel
        // filter find him by the channel's num.
        WeworkContactLog log = new WeworkContactLog();
        log.setBizId(bizId);
        log.setCorpId(corpId);
        log.setWeworkUserNum(dora.getNum());
        log.setContactId(fromFair);
        log.setChannelId(fair.getId());
        log.setAddTime(new Date());
        contactLogMapper.insertSelective(log);
        WeworkContactMobile mobile = new WeworkContactMobile();
        mobile.setCorpId(corpId);
        mobile.setWeworkUserId(dora.getWeworkUserId());
        mobile.setContactId(old);
        mobile.setRemarkMobile("13800138000");
        mobile.setIsDeleted(0);
        contactMobileMapper.insertSelective(mobile);
        // mobileEncrypt 1 for this biz makes the list mask remark mobiles: 13800138000 shows as
        // 138****8000, with the first three and last four digits kept.
        Setting encrypt = new Setting();
        encrypt.setBizId(bizId);
        encrypt.setParamName("mobileEncrypt");
        encrypt.setParamValue("1");
        settingMapper.insertSelective(encrypt);

        CustomerReqDto req = new CustomerReqDto();
        req.setWeworkUserId(dora.getNum());
        req.setPageDto(page());
        List<CustomerRespDto> all = dimissionService.waitAllocateCustomerList(req);
        assertEquals("Fair", all.stream().filter(c -> c.getWeworkContactId().equals(fromFair)).findFirst().get().getChannelName());
        assertEquals(Collections.singletonList("138****8000"),
                all.stream().filter(c -> c.getWeworkContactId().equals(old)).findFirst().get().getRemarkMobiles());
        req.setChannelId(fair.getNum());
        assertEquals(Collections.singletonList(fromFair), sorted(dimissionService.waitAllocateCustomerList(req), CustomerRespDto::getWeworkContactId));
        req.setChannelId(null);
        // The query "0013800" spans the masked digits of 13800138000 and still finds Han Meimei,
        // so the search runs on the full stored number.
        req.setQuery("0013800");
        assertEquals(Collections.singletonList(old), sorted(dimissionService.waitAllocateCustomerList(req), CustomerRespDto::getWeworkContactId));
        req.setQuery(null);
        // A start time one day back keeps Li Lei, added now, and drops Han Meimei, added a year
        // ago.
        req.setStartTime(DateUtil.getDateAddDay(new Date(), -1));
        assertEquals(Collections.singletonList(fromFair), sorted(dimissionService.waitAllocateCustomerList(req), CustomerRespDto::getWeworkContactId));

        // Handing over all that the filter finds.
        AllocateContactReqDto all30Days = contacts(dora, tom);
        // Only Li Lei falls within the 30-day start time, so one transfer starts, and Han Meimei
        // keeps the waiting status -1.
        SelectParams params = new SelectParams();
        params.setStartTime(DateUtil.getDateAddDay(new Date(), -30));
        all30Days.setSelectParams(params);
        assertEquals(1, dimissionService.allocateContact(all30Days).getContactSuccessCount());
        assertEquals(2, customerRow(fromFair).getStatus());
        assertEquals(-1, customerRow(old).getStatus());
    }

    @Test
    void allocateContactStartsTheTransferOfTheChosenCustomers() throws Exception {
        WeworkUser dora = departed("dora", true), tom = member("tom");
        String lilei = waitingCustomer(dora, "Li Lei"), han = waitingCustomer(dora, "Han Meimei");

        // One success sets Li Lei's row to status 2 with tom as taker. It lowers dora's waiting
        // count from 2 to 1 and writes a record of target type 1 with status 2.
        AllocateResultRespDto result = dimissionService.allocateContact(contacts(dora, tom, lilei));
        assertEquals(1, result.getContactSuccessCount());
        assertEquals(0, result.getContactFailCount());
        DimissionWeworkUserCustomer row = customerRow(lilei);
        assertEquals(2, row.getStatus());
        assertEquals(tom.getNum(), row.getTakeoverUserNum());
        assertEquals(-1, customerRow(han).getStatus());
        assertEquals(1, dimission(dora).getWaitAllocateCustomerCount());
        DimissionAllocateRecord record = record(lilei);
        assertEquals(2, record.getStatus());
        assertEquals(1, record.getTargetType());
        assertEquals(tom.getNum(), record.getTakeoverUserNum());

        CustomerReqDto recordsReq = new CustomerReqDto();
        recordsReq.setPageDto(page());
        // The record list joins in the customer's nickname, the departed member's and the taker's
        // names, and the status text for status 2.
        List<CustomerRespDto> records = dimissionService.allocateCustomerRecords(recordsReq);
        assertEquals(1, records.size());
        assertEquals(lilei, records.get(0).getWeworkContactId());
        assertEquals("Li Lei", records.get(0).getNickname());
        assertEquals("dora", records.get(0).getWeworkUserName());
        assertEquals("tom", records.get(0).getTakeoverUserName());
        assertEquals("接替中", records.get(0).getStatusDesc());

        // Everything still waiting: han only, lilei is being transferred.
        assertEquals(1, dimissionService.allocateContact(contacts(dora, tom)).getContactSuccessCount());
        // Han Meimei is now at status 2, and dora's waiting count reaches 0.
        assertEquals(2, customerRow(han).getStatus());
        assertEquals(0, dimission(dora).getWaitAllocateCustomerCount());
    }

    @Test
    void allocatedCustomerRecordsShowTheDepartedMembersRemarkMobilesAndTags() throws Exception {
        WeworkUser dora = departed("dora", true), tom = member("tom");
        String lilei = waitingCustomer(dora, "Li Lei");
        // This test makes no mobileEncrypt setting, and the record shows the remark mobile in full
        // together with the tag the departed member set.
        tag(dora, lilei, "gold");
        WeworkContactMobile mobile = new WeworkContactMobile();
        mobile.setCorpId(corpId);
        mobile.setWeworkUserId(dora.getWeworkUserId());
        mobile.setContactId(lilei);
        mobile.setRemarkMobile("13800138000");
        mobile.setIsDeleted(0);
        contactMobileMapper.insertSelective(mobile);
        dimissionService.allocateContact(contacts(dora, tom, lilei));

        CustomerReqDto req = new CustomerReqDto();
        req.setPageDto(page());
        CustomerRespDto record = dimissionService.allocateCustomerRecords(req).get(0);
        assertEquals(Collections.singletonList("13800138000"), record.getRemarkMobiles());
        assertEquals(Collections.singletonList("gold"), record.getWeworkTagNames());
    }

    @Test
    void allocateContactRefusesOthersCustomersAndCountsWhatWeChatWorkRefuses() throws Exception {
        WeworkUser dora = departed("dora", true), eve = departed("eve", false), tom = member("tom");
        String lilei = waitingCustomer(dora, "Li Lei"), evesCustomer = waitingCustomer(eve, "Eve's");

        // Mixing eve's customer into a hand-over from dora is refused as a whole with a
        // BusinessException.
        assertTrue(assertThrows(BusinessException.class, () -> dimissionService.allocateContact(contacts(dora, tom, lilei, evesCustomer)))
                .getMessage().contains("必须是离职成员的客户"));
        // A taker with isAgentAuth 0 is refused with a BusinessException, even for dora's own
        // customer.
        WeworkUser outside = member("outside");
        outside.setIsAgentAuth(0);
        weworkUserMapper.updateByPrimaryKeySelective(outside);
        assertTrue(assertThrows(BusinessException.class, () -> dimissionService.allocateContact(contacts(dora, outside, lilei)))
                .getMessage().contains("可见范围"));

        // WeChat Work hasn't seen eve resign.
        AllocateResultRespDto result = dimissionService.allocateContact(contacts(eve, tom, evesCustomer));
        // The refused transfer counts as one failure. Eve's customer stays at status -1 and her
        // waiting count stays 1. The record holds status -1 with error code "40097" as a string.
        assertEquals(0, result.getContactSuccessCount());
        assertEquals(1, result.getContactFailCount());
        assertEquals(-1, customerRow(evesCustomer).getStatus());
        assertEquals(1, dimission(eve).getWaitAllocateCustomerCount());
        DimissionAllocateRecord record = record(evesCustomer);
        assertEquals(-1, record.getStatus());
        assertEquals("40097", record.getErrorCode());
    }

    @Test
    void allocateRoomMovesOnlyTheChatsWeChatWorkGaveAway() throws Exception {
        WeworkUser dora = departed("dora", true), tom = member("tom");
        String known = waitingRoom(dora, "Room A", true), unknown = waitingRoom(dora, "Room B", false);

        // In one call the known chat moves and the unknown one fails, each counted separately.
        AllocateResultRespDto result = dimissionService.allocateRoom(rooms(dora, tom, known, unknown));
        assertEquals(1, result.getRoomSuccessCount());
        assertEquals(1, result.getRoomFailCount());
        // Only the moved chat changes: status 1 with tom as taker, dora's waiting count down from
        // 2 to 1, and her allocated count up to 1. WeChat Work now names tom as owner.
        assertEquals(1, roomRow(known).getStatus());
        assertEquals(tom.getNum(), roomRow(known).getTakeoverUserNum());
        assertEquals(0, roomRow(unknown).getStatus());
        assertEquals(1, dimission(dora).getWaitAllocateRoomCount());
        assertEquals(1, dimission(dora).getAllocatedRoomCount());
        assertEquals("tom", owner(known));
        assertEquals(1, record(known).getStatus());
        // The failed chat's record keeps status 0 and stores error code "90501".
        assertEquals(0, record(unknown).getStatus());
        assertEquals("90501", record(unknown).getErrorCode());

        RoomReqDto req = new RoomReqDto();
        req.setWeworkUserId(dora.getNum());
        req.setPageDto(page());
        // allocatedRoomList holds only the moved chats, while allocatedRoomRecords holds every
        // attempt, failed ones included.
        List<RoomRespDto> allocated = dimissionService.allocatedRoomList(req);
        assertEquals(Collections.singletonList(known), sorted(allocated, RoomRespDto::getRoomId));
        assertEquals("tom", allocated.get(0).getTakeoverUserName());
        assertEquals("Room A", allocated.get(0).getName());
        List<RoomRespDto> records = dimissionService.allocatedRoomRecords(req);
        assertEquals(sorted(known, unknown), sorted(records, RoomRespDto::getRoomId));
        assertTrue(records.stream().allMatch(r -> "dora".equals(r.getOwnerName()) && "tom".equals(r.getTakeoverUserName())));

        // All that still wait, found by name: Room C only; Room B stays.
        String roomC = waitingRoom(dora, "Room C", true);
        // isSelectAll true with the SelectParams name "Room C" picks from dora's waiting chats by
        // name, so Room B, though still waiting, is left out.
        AllocateRoomReqDto byName = rooms(dora, tom);
        byName.setIsSelectAll(true);
        SelectParams params = new SelectParams();
        params.setName("Room C");
        byName.setSelectParams(params);
        assertEquals(1, dimissionService.allocateRoom(byName).getRoomSuccessCount());
        assertEquals(1, roomRow(roomC).getStatus());
        assertEquals(0, roomRow(unknown).getStatus());

        // Fred's chat, sent under dora's num, makes allocateRoom throw IllegalArgumentException.
        String notDoras = waitingRoom(departed("fred", true), "Room F", true);
        assertThrows(IllegalArgumentException.class, () -> dimissionService.allocateRoom(rooms(dora, tom, unknown, notDoras)));
        // At most 300 chats a day from one member to another.
        List<DimissionWeworkUserRoom> today = new ArrayList<>();
        // These 299 rows are chats moved today from dora to tom. With Room A and Room C moved
        // earlier in this test, that makes 301, so even one more chat is refused.
        for (int i = 0; i < 299; i++) {
            DimissionWeworkUserRoom r = new DimissionWeworkUserRoom();
            r.setCorpId(corpId);
            r.setWeworkUserNum(dora.getNum());
            r.setWeworkRoomId("wr-done-" + i);
            r.setTakeoverUserNum(tom.getNum());
            r.setStatus(1);
            r.setAllocateTime(new Date());
            today.add(r);
        }
        dimissionRoomMapper.batchInsert(today);
        assertTrue(assertThrows(IllegalArgumentException.class, () -> dimissionService.allocateRoom(rooms(dora, tom, unknown)))
                .getMessage().contains("超过300"));
    }

    /**
     * Reads the chat's owner back from the transfer groupchats endpoint at apiUrl, to see whether
     * the hand-over reached WeChat Work.
     */
    String owner(String chatId) {
        Map<?, ?> answer = new RestTemplate().getForObject(apiUrl + "/stub/wework/transfer/groupchats?corpid={c}&chat_id={id}",
                Map.class, corpId, chatId);
        return (String) answer.get("owner");
    }

    @Test
    void allocateRoomTakesSelectAllAsTheClientSendsIt() throws Exception {
        WeworkUser dora = departed("dora", true), tom = member("tom");
        String room = waitingRoom(dora, "Room A", true);
        // The request is parsed from JSON the way a client sends it, with isSelectAll true and no
        // roomIds, so Jackson's mapping of isSelectAll is part of what this test covers.
        AllocateRoomReqDto req = objectMapper.readValue("{\"isSelectAll\":true,\"weworkUserId\":\"" + dora.getNum()
                + "\",\"takeoverUserId\":\"" + tom.getNum() + "\"}", AllocateRoomReqDto.class);
        assertEquals(1, dimissionService.allocateRoom(req).getRoomSuccessCount());
        assertEquals(1, roomRow(room).getStatus());
    }

    @Test
    void allocateCustomerAndRoomHandsOverEverythingOfTheChosenMembers() throws Exception {
        WeworkUser dora = departed("dora", true), fred = departed("fred", true), tom = member("tom");
        String lilei = waitingCustomer(dora, "Li Lei"), han = waitingCustomer(fred, "Han Meimei");
        String roomA = waitingRoom(dora, "Room A", true), roomB = waitingRoom(fred, "Room B", true),
                roomC = waitingRoom(fred, "Room C", true);

        // isSelectAll false with both members' nums hands everything of theirs to tom in one call:
        // 2 customers and 3 chats.
        AllocateReqDto req = new AllocateReqDto();
        req.setIsSelectAll(false);
        req.setWeworkUserIds(new HashSet<>(Arrays.asList(dora.getNum(), fred.getNum())));
        req.setTakeoverUserId(tom.getNum());
        AllocateResultRespDto result = dimissionService.allocateCustomerAndRoom(req);
        assertEquals(2, result.getContactSuccessCount());
        assertEquals(3, result.getRoomSuccessCount());
        assertEquals(0, result.getContactFailCount() + result.getRoomFailCount());
        for (String contactId : Arrays.asList(lilei, han)) {
            assertEquals(2, customerRow(contactId).getStatus());
        }
        for (String roomId : Arrays.asList(roomA, roomB, roomC)) {
            assertEquals(1, roomRow(roomId).getStatus());
            assertEquals("tom", owner(roomId));
        }
        // Each member's counters move by that member's own chats.
        assertEquals(1, dimission(dora).getAllocatedRoomCount());
        assertEquals(2, dimission(fred).getAllocatedRoomCount());
        // After the hand-over nothing waits for dora or fred.
        assertCount(0, 0, count(dora, fred));

        // Select all: what still waits in the corp, here gina's customer only.
        String jim = waitingCustomer(departed("gina", true), "Jim");
        // isSelectAll true with no member ids takes what waits across the corp. Only gina's
        // customer Jim is left, so the result is 1 customer and 0 chats.
        req.setIsSelectAll(true);
        req.setWeworkUserIds(null);
        result = dimissionService.allocateCustomerAndRoom(req);
        assertEquals(1, result.getContactSuccessCount());
        assertEquals(0, result.getRoomSuccessCount());
        assertEquals(2, customerRow(jim).getStatus());
    }

    /**
     * Waiting counts of the given departed members, passed by num with isSelectAll false.
     */
    AllocateCountRespDto count(WeworkUser... departed) {
        AllocateCountReqDto req = new AllocateCountReqDto();
        req.setIsSelectAll(false);
        req.setWeworkUserIds(Arrays.stream(departed).map(WeworkUser::getNum).collect(Collectors.toList()));
        return dimissionService.getWaitAllocateCount(req);
    }
}
