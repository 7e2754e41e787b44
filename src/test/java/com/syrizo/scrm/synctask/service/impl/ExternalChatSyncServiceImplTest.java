/*
 * Tests the customer group chat sync against the WeChat Work stub, posting chats through
 * SyncTestSupport and reading rooms and member relations back through mappers and plain SQL. The
 * full-fetch test checks three things: only chats with a licensed owner are stored, a repeated
 * fetch adds no duplicate room, and members no longer listed are flagged deleted. The event test
 * walks chats through create, modify and dismiss, checking stored members, the quit scene and the
 * before and after member sets in ReplyContextUtil.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.synctask.service.ExternalChatSyncService;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/** The chat sync stores customer group chats with their members as WeChat Work lists them, in full or one chat event at a time. */
@SpringBootTest(classes = Main.class)
class ExternalChatSyncServiceImplTest {
    @Autowired ExternalChatSyncService service;
    @Autowired SyncTestSupport support;
    @Autowired WeworkUserMapper userMapper;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkChatRoomRelationMapper relationMapper;
    @Autowired JdbcTemplate jdbc;

    /**
     * Puts a chat into the stub for the corp with the owner as its only admin, every member joined
     * now with scene 1. Ids starting with wm get type 2 and the rest type 1, so u1 and wm1 are
     * listed as types 1 and 2.
     */
    String chat(String corp, String id, String owner, String... members) {
        long now = System.currentTimeMillis() / 1000;
        String list = Arrays.stream(members).map(m -> "{\"userid\":\"" + m + "\",\"type\":" + (m.startsWith("wm") ? 2 : 1)
                + ",\"join_time\":" + now + ",\"join_scene\":1}").collect(Collectors.joining(","));
        support.post("/stub/wework/put_chat?corpid=" + corp, "{\"chat_id\":\"" + id + "\",\"name\":\"Room\",\"owner\":\"" + owner
                + "\",\"create_time\":" + now + ",\"member_list\":[" + list + "],\"admin_list\":[{\"userid\":\"" + owner + "\"}]}");
        return id;
    }

    /**
     * Collects the member ids of the given chats' stored relations into a set, so order is ignored
     * and duplicates collapse.
     */
    Set<String> members(String corp, String... chatIds) {
        return relationMapper.batchQueryMembers(corp, new HashSet<>(Arrays.asList(chatIds))).stream()
                .map(WeworkChatRoomRelation::getMemberId).collect(Collectors.toSet());
    }

    /** A full fetch stores the chats owned by licensed members once, however often it runs, and drops members gone from a chat. */
    @Test
    void fetchStoresLicensedOwnersChats() {
        BusinessCustomer b = support.corp(2);
        String corp = b.getCorpId();
        WeworkUser u1 = support.user(b, "u1");
        // These three fields are set so that u1 counts as a licensed owner for the full fetch.
        u1.setLicenseStatus(2);
        u1.setStatus(1);
        u1.setEnableQrcode(0);
        userMapper.updateByPrimaryKeySelective(u1);
        String mine = chat(corp, "wr1" + b.getId(), "u1", "u1", "wm1");
        String other = chat(corp, "wr2" + b.getId(), "u2", "u2");
        // left is a member the stub does not list for mine, stored as live before the fetch.
        WeworkChatRoomRelation left = new WeworkChatRoomRelation();
        left.setCorpId(corp);
        left.setWeworkRoomId(mine);
        left.setMemberId("wmLeft");
        left.setType(2);
        left.setIsDeleted(0);
        relationMapper.insertSelective(left);

        // Fetching twice checks that a second full run neither adds a room nor revives the dropped
        // member.
        service.fetch(corp);
        service.fetch(corp);

        List<WeworkChatRoom> rooms = roomMapper.batchQueryChatRooms(corp, new HashSet<>(Arrays.asList(mine, other)));
        assertEquals(1, rooms.size());
        assertEquals("u1", rooms.get(0).getOwner());
        // Querying both chats returns only mine's members because other, owned by u2, was never
        // stored. wmLeft must be absent although its row still exists.
        assertEquals(new HashSet<>(Arrays.asList("u1", "wm1")), members(corp, mine, other));
        assertEquals(1, relationMapper.selectByPrimaryKey(left.getId()).getIsDeleted());
    }

    /** Chat events: create stores the chat, not dismissed; an update passes on the members before and after it and drops those who quit, with the scene; dismiss flags the room. */
    @Test
    void chatEventsFollowTheChat() {
        BusinessCustomer b = support.corp(2);
        String corp = b.getCorpId();
        String id = chat(corp, "wr" + b.getId(), "u1", "u1", "wm1");

        service.create(null, corp, id);
        assertEquals(new HashSet<>(Arrays.asList("u1", "wm1")), members(corp, id));
        assertEquals(0, roomMapper.getWeworkChatRoom(corp, id).getIsDismiss());

        // Re-putting the chat without wm1 and passing scene 1 to modify records wm1 as quit with
        // that scene.
        chat(corp, id, "u1", "u1");
        service.modify(null, corp, id, 1);
        assertEquals(new HashSet<>(Arrays.asList("u1")), members(corp, id));
        // The corp is created by this test, so plain SQL over its relations sees only rows written
        // here.
        assertEquals(Arrays.asList("wm1"), jdbc.queryForList("select member_id from wework_chat_room_relation where corp_id = ?"
                + " and quit_scene = 1", String.class, corp));
        // the context carries the members stored before the change and after it
        assertEquals(new HashSet<>(Arrays.asList("u1", "wm1")), ReplyContextUtil.get().getExistMemberIds());
        assertEquals(new HashSet<>(Arrays.asList("u1")), ReplyContextUtil.get().getNewMemberIds());
        // A second chat checks a join instead: wm2 is added and no scene is passed. The context
        // then holds u1 before and u1 plus wm2 after.
        String joined = chat(corp, "wrj" + b.getId(), "u1", "u1");
        service.create(null, corp, joined);
        chat(corp, joined, "u1", "u1", "wm2");
        service.modify(null, corp, joined, null);
        assertEquals(new HashSet<>(Arrays.asList("u1")), ReplyContextUtil.get().getExistMemberIds());
        assertEquals(new HashSet<>(Arrays.asList("u1", "wm2")), ReplyContextUtil.get().getNewMemberIds());

        service.dismiss(corp, id);
        assertEquals(1, roomMapper.getWeworkChatRoom(corp, id).getIsDismiss());
    }
}
