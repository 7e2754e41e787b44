/*
 * Drives RoomEventHandler with room update and create callbacks, then checks the join/quit log
 * rows it writes and the customer events it sends to the store. Each callback first builds a
 * change_external_chat context whose business id decides whether anything is written. For updates,
 * that context also holds the member sets before and after the change, as the chat sync would
 * leave them. Logs are read back by corp and room and sorted by id, so list order follows write
 * order.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalChat;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkRoomJoinQuitLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkRoomJoinQuitLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.handler.RoomEventHandler;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Group chat join/quit logs, written when RoomEventHandler passes on WeChat Work's change_external_chat events. */
@SpringBootTest(classes = Main.class)
class RoomLogServiceImplTest extends EventTestSupport {
    @Autowired RoomEventHandler roomHandler;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkChatRoomRelationMapper roomRelationMapper;
    @Autowired WeworkRoomJoinQuitLogMapper logMapper;

    /** A fresh callback context of the corp (bizId null: a corp with no business). */
    ReplyContext callback(Long bizId) {
        // The handler methods take only the event, so the context built here has to be the current
        // one when they run; build it right before each handler call.
        ReplyContext ctx = event("change_external_chat");
        ctx.setBizId(bizId);
        return ctx;
    }

    /** An update of the room, after the chat sync put the members before and after it in the context. */
    void update(Long bizId, String roomId, String detail, int scene, long time, Set<String> before, Set<String> after) {
        ReplyContext ctx = callback(bizId);
        // The handler compares these two sets: here ids only in the after set joined, and ids only
        // in the before set quit.
        ctx.setExistMemberIds(before);
        ctx.setNewMemberIds(after);
        UpdateExternalChat e = new UpdateExternalChat();
        e.setChatId(roomId);
        e.setUpdateDetail(detail);
        e.setJoinScene(scene);
        // Both scenes take the same value; the add row is checked on its join scene and the delete
        // row on its quit scene.
        e.setQuitScene(scene);
        e.setMemChangeCnt(1);
        // Seconds: 1700000000 is stored as a Date of 1700000000000 milliseconds.
        e.setCreateTime(time);
        roomHandler.onUpdateExternalChat(e);
    }

    List<WeworkRoomJoinQuitLog> logs(String roomId) {
        WeworkRoomJoinQuitLog probe = new WeworkRoomJoinQuitLog();
        probe.setCorpId(corpId);
        probe.setWeworkRoomId(roomId);
        // Sorting by id makes index 0 the earliest row.
        return logMapper.select(probe).stream().sorted(Comparator.comparing(WeworkRoomJoinQuitLog::getId)).collect(Collectors.toList());
    }

    /**
     * A live (isDeleted 0) owner relation of type 1 for the given user id; the logs then carry the
     * owner's member num, not this user id.
     */
    void owner(String roomId, String userId) {
        WeworkChatRoomRelation r = new WeworkChatRoomRelation();
        r.setNum("rr" + uid());
        r.setBizId(biz.getId());
        r.setCorpId(corpId);
        r.setWeworkRoomId(roomId);
        r.setMemberId(userId);
        r.setType(1);
        r.setIsOwner(1);
        r.setIsDeleted(0);
        roomRelationMapper.insertSelective(r);
    }

    static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void joinsAndQuitsAreLoggedForTheOwnerAndSentForTheCustomers() {
        String roomId = "wr" + uid();
        owner(roomId, me.getWeworkUserId());
        WeworkContact c = contact("Li Lei");
        String stranger = "wm" + uid();
        String m = me.getWeworkUserId();
        // Add: the contact and an id that matches no contact both join, with join scene 3.
        update(biz.getId(), roomId, "add_member", 3, 1700000000L, set(m), set(m, c.getContactId(), stranger));
        // Delete 600 seconds later: the contact quits with quit scene 2 and the stranger stays.
        update(biz.getId(), roomId, "del_member", 2, 1700000600L, set(m, c.getContactId(), stranger), set(m, stranger));
        // a corp with no business: nothing is written
        update(null, roomId, "add_member", 1, 1700000900L, set(m), set(m, c.getContactId()));

        List<WeworkRoomJoinQuitLog> logs = logs(roomId);
        // One row for each of the two updates that had a business, and none for the bizId-null
        // call.
        assertEquals(2, logs.size());
        assertEquals(Arrays.asList(me.getNum(), me.getNum()), logs.stream().map(WeworkRoomJoinQuitLog::getOwnerId).collect(Collectors.toList()));
        assertEquals(3, logs.get(0).getJoinScene());
        assertEquals(new Date(1700000000000L), logs.get(0).getJoinTime());
        // The join row stays live while the quit row is marked deleted.
        assertEquals(0, logs.get(0).getIsDeleted());
        assertEquals(2, logs.get(1).getQuitScene());
        assertEquals(new Date(1700000600000L), logs.get(1).getQuitTime());
        assertEquals(1, logs.get(1).getIsDeleted());

        // Events are looked up by the contact's customer number; only this contact gets join_room
        // and quit_room, not the stranger.
        List<CustomerEventReq> events = store.existing(biz.getId(), c.getCustomerNum()).getEvents().stream()
                .map(e -> (CustomerEventReq) e).collect(Collectors.toList());
        assertEquals(Arrays.asList("join_room", "quit_room"), events.stream().map(CustomerEventReq::getEventType).collect(Collectors.toList()));
        assertTrue(events.stream().allMatch(e -> roomId.equals(e.getEventData().getWeworkRoomId())
                && me.getNum().equals(e.getEventData().getOwnerId()) && c.getContactId().equals(e.getEventData().getMemberId())));
        assertEquals(3, events.get(0).getEventData().getJoinScene());
        assertEquals(2, events.get(1).getEventData().getQuitScene());
    }

    @Test
    void aNewRoomIsLoggedWithItsMemberCountUnlessItsOwnerIsNoMember() {
        String roomId = "wr" + uid();
        String orphan = "wr" + uid();
        // Two rooms: one owned by the logged-in member, and one whose owner id matches no member;
        // each gets a room row, an owner relation and a create callback.
        for (String[] r : new String[][] {{roomId, me.getWeworkUserId()}, {orphan, "nobody-" + uid()}}) {
            WeworkChatRoom room = new WeworkChatRoom();
            room.setBizId(biz.getId());
            room.setCorpId(corpId);
            room.setNum("r" + uid());
            room.setWeworkRoomId(r[0]);
            room.setOwner(r[1]);
            roomMapper.insertSelective(room);
            owner(r[0], r[1]);
            CreateExternalChat e = new CreateExternalChat();
            e.setChatId(r[0]);
            e.setCreateTime(1700000000L);
            // The returned context is not needed; building it is what makes the handler see this
            // business.
            callback(biz.getId());
            roomHandler.onCreateExternalChat(e);
        }
        List<WeworkRoomJoinQuitLog> logs = logs(roomId);
        assertEquals(1, logs.size());
        // The count is 1, matching the one relation inserted for this room; the join scene is 1
        // and the join time is the create time in milliseconds.
        assertEquals(1, logs.get(0).getMemChangeNum());
        assertEquals(1, logs.get(0).getJoinScene());
        assertEquals(new Date(1700000000000L), logs.get(0).getJoinTime());
        // The room whose owner is no member gets no log at all.
        assertTrue(logs(orphan).isEmpty());
    }
}
