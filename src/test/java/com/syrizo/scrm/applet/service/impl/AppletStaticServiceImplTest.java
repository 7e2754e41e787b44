/*
 * Integration tests of the applet statistics service over one marketing material's users. Before
 * each test, AppletTestSupport's merchant setup runs first, since JUnit runs a superclass's
 * @BeforeEach before a subclass's. This class's setup then logs in and inserts three user rows
 * plus a contact row that ties the first user's open id to a phone, a contact id and group status
 * 1. The tests check the user, staff and channel lists and their page counts, the per-material
 * totals, that each export writes a body, and the group detail built from chat-room relations of
 * that contact id.
 */
package com.syrizo.scrm.applet.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.applet.dto.req.AppletChannelListReq;
import com.syrizo.scrm.applet.dto.req.AppletCountReq;
import com.syrizo.scrm.applet.dto.req.AppletStaffListReq;
import com.syrizo.scrm.applet.dto.req.AppletUserListReq;
import com.syrizo.scrm.applet.dto.req.UserInGroupReq;
import com.syrizo.scrm.applet.dto.resp.AppletChannelListResp;
import com.syrizo.scrm.applet.dto.resp.AppletCountResp;
import com.syrizo.scrm.applet.dto.resp.AppletStaffListResp;
import com.syrizo.scrm.applet.dto.resp.AppletUserListResp;
import com.syrizo.scrm.applet.dto.resp.UserInGroupResp;
import com.syrizo.scrm.applet.service.AppletStaticService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;

@SpringBootTest(classes = Main.class)
class AppletStaticServiceImplTest extends AppletTestSupport {
    @Autowired AppletStaticService service;
    @Autowired AppletMarketingMaterialUserInfoMapper userInfoMapper;
    @Autowired AppletContactInfoMapper contactInfoMapper;
    @Autowired WeworkChatRoomRelationMapper relationMapper;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired OrganizationMapper organizationMapper;

    /**
     * uid is set by the superclass's field initializer before this one runs, so the material
     * number is unique to this test instance.
     */
    private final String material = "mat" + uid;
    /**
     * Kept so tests can use the first user's num and open id.
     */
    private AppletMarketingMaterialUserInfo first;

    /**
     * Inserts a user of the material with num n plus the open id; every user with a staff gets the
     * same channel id ch plus uid, and a null staff leaves the channel id null.
     */
    private AppletMarketingMaterialUserInfo user(String openId, int scan, int browse, int friend, String staff) {
        AppletMarketingMaterialUserInfo u = new AppletMarketingMaterialUserInfo();
        u.setNum("n" + openId);
        u.setBizId(bizId);
        u.setMaterialNum(material);
        u.setOpenId(openId);
        u.setIsScan(scan);
        u.setIsBrowse(browse);
        u.setIsAddFriend(friend);
        u.setSpreadChannelStaffUserId(staff);
        u.setChannelId(staff == null ? null : "ch" + uid);
        u.setIsDeleted(0);
        u.setCreateTime(new Date());
        userInfoMapper.insertSelective(u);
        return u;
    }

    /**
     * Inserts an organization of this merchant under parent pid, with num org plus name plus uid.
     */
    private Organization org(String name, Long pid) {
        Organization o = new Organization();
        o.setBizId(bizId);
        o.setNum("org" + name + uid);
        o.setName(name);
        o.setPid(pid);
        o.setIsDeleted(0);
        organizationMapper.insertSelective(o);
        return o;
    }

    /** Three users of the material: o1 scanned, browsed, added and joined a group; o2 scanned; o3 only browsed. */
    @BeforeEach
    void users() {
        login();
        first = user("o1" + uid, 1, 1, 1, "s" + uid);
        user("o2" + uid, 1, 0, 0, "s" + uid);
        user("o3" + uid, 0, 1, 0, null);
        // The contact id wm plus uid is the member id the group-detail test later puts in its room
        // relations.
        AppletContactInfo c = new AppletContactInfo();
        c.setBizId(bizId);
        c.setOpenId(first.getOpenId());
        c.setPhone("13900000001");
        c.setContactId("wm" + uid);
        c.setIntoGroupStatus(1);
        c.setIsDeleted(0);
        contactInfoMapper.insertSelective(c);
    }

    @Test
    void userListShowsScannedUsersWithTheirContact() {
        AppletUserListReq req = new AppletUserListReq();
        req.setMaterialId(material);
        req.setPageDto(new PageDto());
        List<AppletUserListResp> list = service.userList(req);
        // Only o1 and o2 scanned, so the list and the page count are 2; o2, inserted later, comes
        // first.
        assertEquals(2, list.size());
        assertEquals(2, req.getPageDto().getCount());
        AppletUserListResp o1 = list.get(1);
        assertEquals("13900000001", o1.getPhone());
        assertEquals(1, o1.getIntoGroupStatus());
        // o2 has no contact row, so its group status is 0.
        assertEquals(0, list.get(0).getIntoGroupStatus());
        // A request with no page throws IllegalArgumentException.
        req.setPageDto(null);
        assertThrows(IllegalArgumentException.class, () -> service.userList(req));
    }

    /** A page of users none of whom has an open id lists them without contact details. */
    @Test
    void userListOfUsersWithoutOpenIdShowsThemWithoutContact() {
        AppletMarketingMaterialUserInfo u = new AppletMarketingMaterialUserInfo();
        u.setNum("nb" + uid);
        u.setBizId(bizId);
        u.setMaterialNum("blank" + uid);
        u.setIsScan(1);
        u.setIsDeleted(0);
        u.setCreateTime(new Date());
        userInfoMapper.insertSelective(u);
        AppletUserListReq req = new AppletUserListReq();
        req.setMaterialId(u.getMaterialNum());
        req.setPageDto(new PageDto());

        List<AppletUserListResp> list = service.userList(req);
        assertEquals(1, list.size());
        assertEquals(Arrays.asList(u.getNum(), null, 0), Arrays.asList(list.get(0).getNum(), list.get(0).getPhone(), list.get(0).getIntoGroupStatus()));
    }

    @Test
    void staffAndChannelListsCountTheirUsers() {
        AppletStaffListReq staff = new AppletStaffListReq();
        staff.setMaterialId(material);
        staff.setPageDto(new PageDto());
        // Staff s has o1 and o2: scans 2, added 1 (o1), in group 1 (o1's contact), browsing people
        // 1, since o3 browsed but has no staff.
        List<AppletStaffListResp> staffs = service.staffList(staff);
        assertEquals(1, staffs.size());
        assertEquals(2, staffs.get(0).getScanCount());
        assertEquals(1, staffs.get(0).getAddWeworkCount());
        assertEquals(1, staffs.get(0).getIntoGroupCount());
        assertEquals(1, staffs.get(0).getBrowsePeopleCount());

        // a department takes in the staff of its sub-departments
        Organization sales = org("Sales", 0L);
        org("East", sales.getId());
        AppletMarketingMaterialUserInfo east = user("o4" + uid, 1, 0, 0, "e" + uid);
        east.setSpreadChannelStaffUserDeptName("East");
        userInfoMapper.updateByPrimaryKeySelective(east);
        staff.setDeptId(sales.getNum());
        staffs = service.staffList(staff);
        assertEquals(1, staffs.size());
        assertEquals(1, staffs.get(0).getScanCount());

        // o1, o2 and o4 came by the channel
        AppletChannelListReq channel = new AppletChannelListReq();
        channel.setMaterialId(material);
        channel.setPageDto(new PageDto());
        List<AppletChannelListResp> channels = service.channelList(channel);
        assertEquals(1, channels.size());
        assertEquals(3, channels.get(0).getScanCount());
        assertEquals(1, channels.get(0).getIntoGroupCount());
        assertEquals(1, channel.getPageDto().getCount());
    }

    @Test
    void spreadStatisticsCountPeoplePerMaterial() {
        AppletCountReq req = new AppletCountReq();
        req.setMaterialId(material);
        AppletCountResp count = service.spreadStatistic(req);
        // Scans are o1 and o2, browsing people o1 and o3, adds and groups o1 only; browse count is
        // left null.
        assertEquals(2, count.getScanCount());
        assertEquals(2, count.getBrowsePeopleCount());
        assertEquals(1, count.getAddWeworkCount());
        assertEquals(1, count.getIntoGroupCount());
        assertNull(count.getBrowseCount());

        // A material with no users still gets an entry, with scan count 0.
        Map<String, AppletCountResp> byId = service.spreadStatisticByMaterialIds(new HashSet<>(Arrays.asList(material, "none" + uid)));
        assertEquals(2, byId.get(material).getScanCount());
        assertEquals(0, byId.get("none" + uid).getScanCount());
    }

    @Test
    void exportsWriteWorkbooks() {
        // Each export gets a fresh response so that each body is checked alone; none of the
        // requests has a page.
        MockHttpServletResponse response = new MockHttpServletResponse();
        AppletUserListReq users = new AppletUserListReq();
        users.setMaterialId(material);
        service.exportUserList(response, users);
        assertTrue(response.getContentAsByteArray().length > 0);
        response = new MockHttpServletResponse();
        AppletStaffListReq staff = new AppletStaffListReq();
        staff.setMaterialId(material);
        service.exportStaffList(response, staff);
        assertTrue(response.getContentAsByteArray().length > 0);
        response = new MockHttpServletResponse();
        AppletChannelListReq channel = new AppletChannelListReq();
        channel.setMaterialId(material);
        service.exportChannelList(response, channel);
        assertTrue(response.getContentAsByteArray().length > 0);
    }

    @Test
    void userInGroupDetailListsTheGroupsOfStaffOwners() {
        UserInGroupReq req = new UserInGroupReq();
        // An unknown user num throws BusinessException; the first user with no room relations
        // gives an empty list.
        req.setNum("none" + uid);
        assertThrows(BusinessException.class, () -> service.userInGroupDetail(req));
        req.setNum(first.getNum());
        assertTrue(service.userInGroupDetail(req).isEmpty());

        WeworkUser owner = new WeworkUser();
        owner.setCorpId(corpId);
        owner.setWeworkUserId("owner" + uid);
        owner.setNum("wn-owner" + uid);
        owner.setName("Owner");
        owner.setIsDeleted(0);
        weworkUserMapper.insertSelective(owner);
        // Two rooms of one owner, each with a relation of the contact id; room 0's relation has
        // isDeleted 0, room 1's has 1.
        for (int i = 0; i < 2; i++) {
            WeworkChatRoom room = new WeworkChatRoom();
            room.setCorpId(corpId);
            room.setWeworkRoomId("room" + i + uid);
            room.setName("room " + i);
            room.setOwner(owner.getWeworkUserId());
            room.setIsDismiss(0);
            roomMapper.insertSelective(room);
            WeworkChatRoomRelation r = new WeworkChatRoomRelation();
            r.setCorpId(corpId);
            r.setWeworkRoomId(room.getWeworkRoomId());
            r.setMemberId("wm" + uid);
            r.setIsDeleted(i);
            r.setJoinTime(new Date());
            relationMapper.insertSelective(r);
        }
        List<UserInGroupResp> groups = service.userInGroupDetail(req);
        assertEquals(2, groups.size());
        // The owner's name comes from the wework user whose id owns the room; relation isDeleted 0
        // shows as status 1 and isDeleted 1 as status 2.
        assertEquals("Owner", groups.get(0).getRoomOwner());
        assertEquals(1, groups.get(0).getStatus());
        assertEquals(2, groups.get(1).getStatus());
    }
}
