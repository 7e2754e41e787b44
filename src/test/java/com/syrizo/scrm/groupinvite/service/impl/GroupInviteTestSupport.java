package com.syrizo.scrm.groupinvite.service.impl;

import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.groupinvite.dto.GroupInviteContentDto;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteAddReq;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteRoomDto;
import com.syrizo.scrm.groupinvite.service.GroupInviteCreateService;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** ContactTestSupport's corp and login, its members active and in the app's range, customers of "me" and group chats. */
abstract class GroupInviteTestSupport extends ContactTestSupport {
    @Autowired GroupInviteCreateService createService;
    @Autowired WeworkChatRoomMapper chatRoomMapper;
    @Autowired WeworkChatRoomRelationMapper roomRelationMapper;
    @Autowired JdbcTemplate jdbc;

    /**
     * Runs before every test so that me and other are active, authorized for the agent and without
     * a QR code.
     */
    @BeforeEach
    void activeMembers() {
        for (WeworkUser u : new WeworkUser[] {me, other}) {
            u.setStatus(1);
            u.setEnableQrcode(0);
            u.setIsAgentAuth(1);
            weworkUserMapper.updateByPrimaryKeySelective(u);
        }
    }

    /**
     * Restores the thread's login from the prefix and info kept by ContactTestSupport.
     */
    void relogin() {
        TestLogin.login(redisTemplate, prefix, info);
    }

    /** n customers of "me", in the order of their ids. */
    List<WeworkContact> customers(int n) {
        List<WeworkContact> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            WeworkContact c = contact("c" + i);
            relate(me, c, new Date());
            list.add(c);
        }
        // Contact ids don't follow creation order, so the list is sorted to match results that are
        // ordered by contact id.
        list.sort((a, b) -> a.getContactId().compareTo(b.getContactId()));
        return list;
    }

    /** A group chat owned by "me" that has the given customers and, besides, staff members up to size members. */
    String room(int size, WeworkContact... in) {
        WeworkChatRoom r = new WeworkChatRoom();
        r.setBizId(biz.getId());
        r.setCorpId(corpId);
        // uid keeps room ids distinct when tests share one database.
        r.setWeworkRoomId("wr" + uid());
        r.setOwner(me.getWeworkUserId());
        r.setName("room-" + r.getWeworkRoomId());
        r.setIsDismiss(0);
        chatRoomMapper.insertSelective(r);
        for (WeworkContact c : in) {
            inRoom(r.getWeworkRoomId(), c.getContactId(), new Date(), 0);
        }
        // Staff take the seats from in.length up to size. For example, size 5 with 2 customers
        // adds staff2, staff3 and staff4. No staff are added when size is at most in.length.
        List<Object[]> staff = new ArrayList<>();
        for (int i = in.length; i < size; i++) {
            staff.add(new Object[] {biz.getId(), corpId, r.getWeworkRoomId(), "staff" + i});
        }
        // Staff rows are type 1 and the customer rows written by inRoom are type 2, so only
        // customers take type 2 here.
        jdbc.batchUpdate("insert into wework_chat_room_relation (biz_id, corp_id, wework_room_id, member_id, type, join_time, is_deleted)"
                + " values (?, ?, ?, ?, 1, now(), 0)", staff);
        return r.getWeworkRoomId();
    }

    /** The customer's membership row of a group chat (deleted 1: it quit, at its update time). */
    WeworkChatRoomRelation inRoom(String roomId, String contactId, Date joinTime, int deleted) {
        WeworkChatRoomRelation rel = new WeworkChatRoomRelation();
        rel.setBizId(biz.getId());
        rel.setCorpId(corpId);
        rel.setWeworkRoomId(roomId);
        rel.setMemberId(contactId);
        rel.setType(2);
        rel.setJoinTime(joinTime);
        rel.setIsDeleted(deleted);
        // For a deleted row the update time counts as the moment the customer quit, so it is set
        // to now.
        rel.setUpdateTime(new Date());
        roomRelationMapper.insertSelective(rel);
        return rel;
    }

    /** An invitation of all of me's customers to the rooms, text "join us", QR code "qr-<room>". */
    GroupInviteAddReq req(int contactFilter, String... roomIds) {
        GroupInviteAddReq req = new GroupInviteAddReq();
        req.setName("invite-" + uid());
        MultiSearchContactReq select = new MultiSearchContactReq();
        // Type 0 with only me's num selects all of me's customers, as the method comment says.
        select.setSelectContactType(0);
        select.setWeworkUserNums(Collections.singletonList(me.getNum()));
        req.setGroupsendContact(select);
        GroupInviteContentDto content = new GroupInviteContentDto();
        content.setText("join us");
        req.setContext(content);
        List<GroupInviteRoomDto> rooms = new ArrayList<>();
        for (String id : roomIds) {
            GroupInviteRoomDto r = new GroupInviteRoomDto();
            r.setId(id);
            r.setQrcode("qr-" + id);
            rooms.add(r);
        }
        req.setWeworkRoomList(rooms);
        req.setIsAdvanced(0);
        req.setContactFilter(contactFilter);
        return req;
    }

    /** Makes the invitation and logs the user in again (the group send it makes ends the thread's login). */
    String add(GroupInviteAddReq req) {
        try {
            return createService.add(req);
        } finally {
            relogin();
        }
    }
}
