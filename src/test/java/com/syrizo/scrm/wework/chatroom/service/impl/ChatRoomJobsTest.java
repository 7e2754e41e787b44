/*
 * Builds a fresh business per test and checks the chat room services against it as the logged-in
 * user sees them. The business, corp, a department and its child, three staff members, a user and
 * three rooms with their members and join/quit logs are all inserted before each test. Every id
 * and name carries a random suffix, so each test's rows can be told apart from any others in the
 * shared database. The user's role is stored in Redis through TestLogin, and the services read
 * that role to decide which staff, and so which rooms, are in scope. The remark tests call the
 * service to attach remarks, so the remark pool and its use counts start empty in each test.
 */
package com.syrizo.scrm.wework.chatroom.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BDataValueDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkRoomJoinQuitLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkRoomJoinQuitLogMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkChatroomDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRemark;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRemarkMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.chatroom.dto.request.QueryChatRoomListReq;
import com.syrizo.scrm.wework.chatroom.dto.request.RoomAttachRemarkReqDto;
import com.syrizo.scrm.wework.chatroom.dto.request.RoomMemberReqDto;
import com.syrizo.scrm.wework.chatroom.dto.request.RoomRemarkReqDto;
import com.syrizo.scrm.wework.chatroom.dto.request.UserChatroomQuery;
import com.syrizo.scrm.wework.chatroom.dto.response.ChatRoomRespDto;
import com.syrizo.scrm.wework.chatroom.dto.response.RoomMemberRespDto;
import com.syrizo.scrm.wework.chatroom.service.AgentChatRoomService;
import com.syrizo.scrm.wework.chatroom.service.ChatRoomService;
import com.syrizo.scrm.wework.chatroom.service.RoomMemberService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Chat rooms as a logged-in user sees them: the room list scoped to the staff the user manages, room remarks, room
 * members, a member's rooms, and rooms by id (also in agent mode).
 */
@SpringBootTest(classes = Main.class)
class ChatRoomJobsTest {
    @Autowired ChatRoomService chatRoomService;
    @Autowired AgentChatRoomService agentChatRoomService;
    @Autowired RoomMemberService roomMemberService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired WeworkCorpMapper weworkCorpMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired WeworkDepartmentUserMapper departmentUserMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired UserMapper userMapper;
    @Autowired WeworkContactMapper contactMapper;
    @Autowired WeworkContactRelationMapper contactRelationMapper;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkChatRoomRelationMapper relationMapper;
    @Autowired WeworkChatRoomRemarkMapper remarkMapper;
    @Autowired WeworkRoomJoinQuitLogMapper joinQuitLogMapper;
    /**
     * Both are handed to TestLogin.login, which writes the current user under a key built from
     * this prefix; the services then read the user back from there.
     */
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * Twelve hex characters of a random UUID; JUnit Jupiter builds a new instance per test method
     * by default, so each test gets its own suffix and its own rooms.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * The room ids embed the suffix, so that lookups by id and the "wrX" + uid id that is never
     * inserted stay apart from other runs.
     */
    final String roomA = "wrA" + uid;
    final String roomB = "wrB" + uid;
    final String roomC = "wrC" + uid;
    /**
     * These three are assigned in setUp and read by the helpers and tests, so setUp has to run
     * first.
     */
    BusinessCustomer biz;
    Organization sub;
    User user;

    /**
     * The user manages department org (me and other) and its child sub (other only); third is no one's. Room A is
     * mine (me, a customer of mine, a guest, a customer who left), B is other's (me in it), C is third's (I left).
     */
    @BeforeEach
    void setUp() {
        // The business is inserted first because every later row reads biz.getId() after this
        // insert, which relies on the insert filling in the generated id.
        biz = new BusinessCustomer();
        biz.setCorpId("wwroom" + uid);
        biz.setIsDeleted(0);
        businessCustomerMapper.insertSelective(biz);
        WeworkCorp corp = new WeworkCorp();
        corp.setBizId(biz.getId());
        corp.setCorpId(biz.getCorpId());
        corp.setCorpName("Corp " + uid);
        weworkCorpMapper.insertSelective(corp);
        // The bound is exclusive, so dept is at most Integer.MAX_VALUE - 1 and dept + 1 for the
        // child cannot overflow; the high range keeps clear of small department ids.
        int dept = ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE);
        Organization org = org(null, dept);
        // The child node points at the parent by its row id (pid), while the staff link to both
        // through the department ids dept and dept + 1.
        sub = org(org.getId(), dept + 1);
        staff("me", dept);
        staff("other", dept, dept + 1);
        // With no department ids, third gets no department rows, so no managed node reaches third
        // or the rooms third owns.
        staff("third");
        user = new User();
        user.setBizId(biz.getId());
        user.setCorpId(biz.getCorpId());
        // The user is tied to staff member "me" by its member id, which lets the member-list test
        // mark "me" as a member the user may see.
        user.setWeworkUserId("me");
        user.setEnabled(1);
        user.setIsDeleted(0);
        userMapper.insertSelective(user);
        // This relation makes wmC a customer of "me"; wmL gets a contact row below but no
        // relation.
        WeworkContactRelation mine = new WeworkContactRelation();
        mine.setCorpId(biz.getCorpId());
        mine.setContactId("wmC" + uid);
        mine.setWeworkUserId("me");
        mine.setIsDeleted(0);
        contactRelationMapper.insertSelective(mine);
        for (String contactId : new String[] {"wmC" + uid, "wmL" + uid}) {
            WeworkContact c = new WeworkContact();
            c.setBizId(biz.getId());
            c.setCorpId(biz.getCorpId());
            c.setContactId(contactId);
            // charAt(2) picks the letter after "wm", so the names come out as "Customer C" and
            // "Customer L", as the member-list test expects.
            c.setName("Customer " + contactId.charAt(2));
            c.setCorpName("Their corp");
            c.setCustomerNum("num-" + contactId);
            contactMapper.insertSelective(c);
        }

        // Built 3, 2 and 1 hours ago, so newest first the order is C, B, A; C falls outside the
        // user's scope, which leaves B before A in the list.
        room(roomA, "me", "Alpha " + uid, 3);
        room(roomB, "other", "Beta " + uid, 2);
        room(roomC, "third", "Gamma " + uid, 1);
        member(roomA, "me", 1, 0, r -> r.setIsOwner(1));
        member(roomA, "wmC" + uid, 2, 0, r -> r.setGroupNickname("Nick"));
        member(roomA, "wo" + uid, 2, 0, r -> r.setName("Guest"));
        // wmL is marked deleted, so of room A's four relation rows three count as current members.
        member(roomA, "wmL" + uid, 2, 1, r -> { });
        member(roomB, "other", 1, 0, r -> r.setIsOwner(1));
        member(roomB, "me", 1, 0, r -> { });
        // The user's own relation to room C is deleted, which the rooms-of-a-member test sees as
        // isLevel 1.
        member(roomC, "me", 1, 1, r -> { });
        // Today room A gains 2 and loses 1; the join of 5 is dated two days back (2 × 86,400,000
        // ms), so today's counts come out as 2 and 1.
        log(roomA, 2, 0, new Date());
        log(roomA, 5, 0, new Date(System.currentTimeMillis() - 2 * 86_400_000L));
        log(roomA, 1, 1, new Date());

        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(user.getId());
        info.setBizId(biz.getId());
        info.setCorpId(biz.getCorpId());
        UserRoleRespDto role = new UserRoleRespDto();
        // Only the parent node is managed; the child, and so other's membership in it, is reached
        // through the tree.
        role.setManageNodeIds(Collections.singleton(org.getId()));
        info.setCurRole(role);
        TestLogin.login(redisTemplate, prefix, info);
    }

    /**
     * Inserts an organization node of this business and returns it with its generated id, which
     * callers use as the parent id or as a department filter.
     */
    Organization org(Long pid, int departmentId) {
        Organization o = new Organization();
        o.setBizId(biz.getId());
        o.setCorpId(biz.getCorpId());
        o.setPid(pid);
        o.setName("dept " + departmentId);
        o.setWeworkDepartmentId(departmentId);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        return o;
    }

    /**
     * Writes the staff member, then one department row per id given; no ids give a staff member in
     * no department.
     */
    void staff(String weworkUserId, int... departmentIds) {
        WeworkUser u = new WeworkUser();
        u.setBizId(biz.getId());
        u.setCorpId(biz.getCorpId());
        u.setWeworkUserId(weworkUserId);
        u.setNum(num(weworkUserId));
        u.setName("Staff " + weworkUserId);
        u.setIsDeleted(0);
        weworkUserMapper.insertSelective(u);
        for (int d : departmentIds) {
            WeworkDepartmentUser du = new WeworkDepartmentUser();
            du.setBizId(biz.getId());
            du.setCorpId(biz.getCorpId());
            du.setWeworkUserId(weworkUserId);
            du.setDepartmentId(d);
            du.setIsDeleted(0);
            departmentUserMapper.insertSelective(du);
        }
    }

    /**
     * The staff number is the member id plus the suffix, for example "me-" + uid; filters and
     * member lists use this number, not the bare member id.
     */
    String num(String weworkUserId) {
        return weworkUserId + "-" + uid;
    }

    void room(String roomId, String owner, String name, int hoursAgo) {
        WeworkChatRoom r = new WeworkChatRoom();
        r.setBizId(biz.getId());
        r.setCorpId(biz.getCorpId());
        r.setWeworkRoomId(roomId);
        r.setOwner(owner);
        r.setName(name);
        r.setIsDismiss(0);
        // The long literal makes the product a long, so hours are turned into milliseconds without
        // int overflow; 3 hours gives 10,800,000 ms.
        r.setBuildRoomTime(new Date(System.currentTimeMillis() - hoursAgo * 3_600_000L));
        roomMapper.insertSelective(r);
    }

    /**
     * type and deleted go straight onto the relation row; setUp passes 1 for staff and 2 for
     * external members.
     */
    void member(String roomId, String memberId, int type, int deleted, Consumer<WeworkChatRoomRelation> more) {
        WeworkChatRoomRelation r = new WeworkChatRoomRelation();
        r.setBizId(biz.getId());
        r.setCorpId(biz.getCorpId());
        r.setWeworkRoomId(roomId);
        r.setMemberId(memberId);
        r.setType(type);
        r.setIsOwner(0);
        r.setIsAdmin(0);
        r.setJoinTime(new Date());
        r.setIsDeleted(deleted);
        // The consumer runs after the defaults and before the insert, so whatever it sets replaces
        // the zero owner and admin flags or adds a name.
        more.accept(r);
        relationMapper.insertSelective(r);
    }

    /** A join (quit 0) or quit (quit 1) of count members at the time. */
    void log(String roomId, int count, int quit, Date time) {
        WeworkRoomJoinQuitLog l = new WeworkRoomJoinQuitLog();
        l.setBizId(biz.getId());
        l.setCorpId(biz.getCorpId());
        l.setWeworkRoomId(roomId);
        l.setMemChangeNum(count);
        // The quit flag is stored in isDeleted, and it also decides whether the time goes into
        // quitTime or joinTime.
        l.setIsDeleted(quit);
        if (quit == 1) {
            l.setQuitTime(time);
        } else {
            l.setJoinTime(time);
        }
        joinQuitLogMapper.insertSelective(l);
    }

    void remark(String roomId, String... names) {
        RoomAttachRemarkReqDto req = new RoomAttachRemarkReqDto();
        req.setWeworkRoomId(roomId);
        // LinkedHashSet keeps the given order and drops repeated names; no names at all give an
        // empty set, which clears the room's remarks.
        req.setNames(new LinkedHashSet<>(Arrays.asList(names)));
        chatRoomService.attachRemark(req);
    }

    List<String> names(List<IdAndNameDto> remarks) {
        // A null remark list passes through as null, so the tests can tell it apart from an empty
        // one; sorting makes the comparison independent of the order the service returns.
        return remarks == null ? null : remarks.stream().map(IdAndNameDto::getName).sorted().collect(Collectors.toList());
    }

    /**
     * The consumer fills in whichever filters a case needs; the ids come back in the order the
     * service returns them.
     */
    List<String> rooms(Consumer<QueryChatRoomListReq> filter) {
        QueryChatRoomListReq req = new QueryChatRoomListReq();
        filter.accept(req);
        return chatRoomService.roomList(req).stream().map(ChatRoomRespDto::getWeworkRoomId).collect(Collectors.toList());
    }

    @Test
    void roomListShowsTheManagedOwnersRoomsWithTheirCountsAndRemarks() {
        remark(roomA, "vip", "new");
        QueryChatRoomListReq req = new QueryChatRoomListReq();
        PageDto page = new PageDto();
        req.setPageDto(page);
        List<ChatRoomRespDto> list = chatRoomService.roomList(req);
        assertEquals(2, page.getCount());
        assertEquals(Arrays.asList(roomB, roomA), list.stream().map(ChatRoomRespDto::getWeworkRoomId).collect(Collectors.toList()));
        ChatRoomRespDto a = list.get(1);
        assertEquals("Alpha " + uid, a.getName());
        assertEquals("Staff me", a.getOwnerName());
        // Count 3 is room A's four relation rows less the deleted one; today's join and quit
        // counts, 2 and 1, come from the logs dated today.
        assertEquals(3, a.getCount());
        assertEquals(2, a.getTodayJoinRoomCount());
        assertEquals(1, a.getTodayQuitRoomCount());
        assertEquals(Arrays.asList("new", "vip"), names(a.getRemarks()));
        assertEquals(0, list.get(0).getTodayJoinRoomCount());
        // Room B has no remarks and comes back with null remarks, not an empty list.
        assertNull(list.get(0).getRemarks());

        ChatRoomRespDto detail = chatRoomService.queryRoomDetail(roomA);
        assertEquals("Staff me", detail.getOwnerName());
        assertEquals(3, detail.getCount());
        assertEquals(2, detail.getTodayJoinRoomCount());
        assertEquals(Arrays.asList("new", "vip"), names(detail.getRemarks()));
        // An id that was never inserted gives a null detail, not an exception.
        assertNull(chatRoomService.queryRoomDetail("wrX" + uid));

        // With one room per page, page 2 holds the second room of the ordered list, A, and the
        // total stays 2.
        page.setPageSize(1);
        page.setPageNum(2);
        assertEquals(Collections.singletonList(roomA), rooms(r -> r.setPageDto(page)));
        assertEquals(2, page.getCount());
    }

    @Test
    void roomListFiltersByStaffDepartmentRemarkNameAndTime() {
        // The staff filter takes staff numbers; "me" owns only room A.
        assertEquals(Collections.singletonList(roomA), rooms(r -> r.setWeworkUserIds(Collections.singletonList(num("me")))));
        // Only other sits in the child department, so filtering by it leaves room B.
        assertEquals(Collections.singletonList(roomB), rooms(r -> r.setDeptIds(Collections.singletonList(sub.getId()))));
        // Asking for third's rooms gives none, since third is outside the scope the filter works
        // within.
        assertEquals(Collections.emptyList(), rooms(r -> r.setWeworkUserIds(Collections.singletonList(num("third")))));
        assertEquals(Collections.singletonList(roomB), rooms(r -> r.setName("Beta")));
        // 150 minutes ago falls between B's 2 hours and A's 3 hours; C is built later but out of
        // scope, so only B passes.
        assertEquals(Collections.singletonList(roomB),
                rooms(r -> r.setBuildRoomStartTime(new Date(System.currentTimeMillis() - 150 * 60_000L))));
        remark(roomB, "gold");
        // The remark attached just before is the only one in this corp, so the first entry of the
        // remark list is its id.
        Long gold = chatRoomService.roomRemarkList(new RoomRemarkReqDto()).get(0).getId();
        assertEquals(Collections.singletonList(roomB), rooms(r -> r.setRemarkIds(Collections.singleton(gold))));
        // Attaching no names detaches every remark, so the same remark id then finds no room.
        remark(roomB);
        assertEquals(Collections.emptyList(), rooms(r -> r.setRemarkIds(Collections.singleton(gold))));
    }

    @Test
    void remarksAreReusedDiffedAndCleared() {
        // The second call keeps vip, drops new and adds gold, so the room ends up with gold and
        // vip.
        remark(roomA, "vip", "new");
        remark(roomA, "vip", "gold");
        assertEquals(Arrays.asList("gold", "vip"), names(chatRoomService.queryRoomDetail(roomA).getRemarks()));
        WeworkChatRoomRemark query = new WeworkChatRoomRemark();
        query.setCorpId(biz.getCorpId());
        // The use counts add up across calls and are not lowered on detach: new keeps 1 after
        // being dropped, and vip, attached twice, has 2.
        assertEquals(Arrays.asList("gold:1", "new:1", "vip:2"), remarkMapper.select(query).stream()
                .map(r -> r.getName() + ":" + r.getUseCount()).sorted().collect(Collectors.toList()));
        RoomRemarkReqDto byName = new RoomRemarkReqDto();
        byName.setName("v");
        // The name filter matches a part of the name: "v" finds vip only.
        assertEquals(Collections.singletonList("vip"), names(chatRoomService.roomRemarkList(byName)));
        // With no filter, vip, the one used twice, comes first.
        assertEquals("vip", chatRoomService.roomRemarkList(new RoomRemarkReqDto()).get(0).getName());

        // Clearing the room's remarks leaves all three remark names in the pool.
        remark(roomA);
        assertNull(chatRoomService.queryRoomDetail(roomA).getRemarks());
        assertEquals(3, chatRoomService.roomRemarkList(new RoomRemarkReqDto()).size());
        // A blank room id is refused before any remark is written.
        assertThrows(IllegalArgumentException.class, () -> remark(" ", "vip"));
    }

    @Test
    void memberListTellsCustomersStaffAndOthersApart() {
        RoomMemberReqDto req = new RoomMemberReqDto();
        req.setWeworkRoomId(roomA);
        req.setPageDto(new PageDto());
        List<RoomMemberRespDto> members = roomMemberService.queryMemberList(req);
        // Three members: the deleted relation of wmL is left out of both the list and the count.
        assertEquals(3, req.getPageDto().getCount());
        assertEquals(3, members.size());
        RoomMemberRespDto me = members.get(0);
        // Staff members come back under their staff number, not the raw member id.
        assertEquals(num("me"), me.getMemberId());
        // For a staff member the nickname is the staff name and the corp name is the business's
        // own corp, and the user may see this member.
        assertEquals(Arrays.asList(0, 1, "Staff me", "Corp " + uid, 1),
                Arrays.asList(me.getIsCustomer(), me.getIsOwner(), me.getNickname(), me.getCorpName(), me.getHasPermissionSee()));
        RoomMemberRespDto customer = members.get(1);
        // A known contact comes back with its contact name as nickname, its group nickname, its
        // own corp name and customer number.
        assertEquals(Arrays.asList("wmC" + uid, 1, "Customer C", "Nick", "Their corp", "num-wmC" + uid, 1),
                Arrays.asList(customer.getMemberId(), customer.getIsCustomer(), customer.getNickname(), customer.getGroupNickname(),
                        customer.getCorpName(), customer.getCustomerNum(), customer.getHasPermissionSee()));
        RoomMemberRespDto guest = members.get(2);
        // A member with no contact row is not a customer; its nickname comes from the name on the
        // relation row, and the user may not see it.
        assertEquals(Arrays.asList("wo" + uid, 0, "Guest", 0),
                Arrays.asList(guest.getMemberId(), guest.getIsCustomer(), guest.getNickname(), guest.getHasPermissionSee()));

        req.setWeworkRoomId(roomB);
        List<RoomMemberRespDto> inB = roomMemberService.queryMemberList(req);
        assertEquals(Arrays.asList(num("other"), num("me")), inB.stream().map(RoomMemberRespDto::getMemberId).collect(Collectors.toList()));
        // Room B's owner other is listed first but comes back with hasPermissionSee 0.
        assertEquals(0, inB.get(0).getHasPermissionSee());

        // Two per page puts the third member, the guest, alone on page 2, so the current page
        // count is 1.
        req.getPageDto().setPageSize(2);
        req.getPageDto().setPageNum(2);
        req.setWeworkRoomId(roomA);
        assertEquals(Collections.singletonList("wo" + uid),
                roomMemberService.queryMemberList(req).stream().map(RoomMemberRespDto::getMemberId).collect(Collectors.toList()));
        assertEquals(1, req.getPageDto().getCurPageCount());
        req.setWeworkRoomId("wrX" + uid);
        // An unknown room gives an empty list, while a missing page object is refused.
        assertEquals(Collections.emptyList(), roomMemberService.queryMemberList(req));
        req.setPageDto(null);
        assertThrows(IllegalArgumentException.class, () -> roomMemberService.queryMemberList(req));
    }

    @Test
    void roomsOfAMemberAndRoomsByIds() {
        UserChatroomQuery q = new UserChatroomQuery();
        q.setCorpId(biz.getCorpId());
        q.setWeworkUserId("me");
        List<WeworkChatroomDto> mine = chatRoomService.queryUserChatroom(q);
        // All three rooms the user was ever in come back, newest built first; room C, which "me"
        // left, carries isLevel 1.
        assertEquals(Arrays.asList(roomC + ":1", roomB + ":0", roomA + ":0"),
                mine.stream().map(r -> r.getWeworkRoomId() + ":" + r.getIsLevel()).collect(Collectors.toList()));
        q.setQuery("Beta");
        // The text query narrows the rooms by name; "Beta" puts room B first.
        assertEquals(roomB, chatRoomService.queryUserChatroom(q).get(0).getWeworkRoomId());
        q.setCorpId(null);
        // With the query still "Beta", a missing corp id is refused in normal mode; agent mode
        // with a business id then finds the one matching room.
        assertThrows(IllegalArgumentException.class, () -> chatRoomService.queryUserChatroom(q));
        q.setBizId(biz.getId());
        q.setUseAgent(1);
        assertEquals(1, chatRoomService.queryUserChatroom(q).size());

        // "et" matches only within "Beta"; a blank query gives no rooms rather than all of them.
        assertEquals(Collections.singletonList(roomB), chatRoomService.queryListByWeworkUserIdNameQuery(biz.getCorpId(), biz.getId(), "me", "et")
                .stream().map(WeworkChatRoom::getWeworkRoomId).collect(Collectors.toList()));
        assertTrue(chatRoomService.queryListByWeworkUserIdNameQuery(biz.getCorpId(), biz.getId(), "me", " ").isEmpty());

        List<String> ids = Arrays.asList(roomA, roomB, "wrX" + uid);
        // The unknown id is dropped, so two of the three ids come back; a different corp id finds
        // none.
        assertEquals(2, chatRoomService.selectRoomList(biz.getCorpId(), biz.getId(), ids).size());
        assertEquals(0, chatRoomService.selectRoomList("ww-other", biz.getId(), ids).size());
        // The agent lookup is scoped by business id alone; a business id with no rows, or an empty
        // id list, gives nothing.
        assertEquals(2, agentChatRoomService.selectRoomList(biz.getId(), ids).size());
        assertEquals(0, agentChatRoomService.selectRoomList(biz.getId() + 1_000_000, ids).size());
        assertEquals(0, agentChatRoomService.selectRoomList(biz.getId(), Collections.emptyList()).size());

        // The id string is split on commas, each part trimmed and blank parts skipped; the unknown
        // id finds no room, leaving one value labelled with the room name.
        List<BDataValueDto> values = chatRoomService.getBDataValues(" " + roomA + ", ,wrX" + uid);
        assertEquals(Collections.singletonList(roomA + "=Alpha " + uid),
                values.stream().map(v -> v.getValue() + "=" + v.getLabel()).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(roomA),
                chatRoomService.getBDataOption("Alpha", new PageDto()).stream().map(BDataValueDto::getValue).collect(Collectors.toList()));
        // Searching "Gamma" gives no option, though room C exists under that name.
        assertTrue(chatRoomService.getBDataOption("Gamma", new PageDto()).isEmpty());
    }
}
