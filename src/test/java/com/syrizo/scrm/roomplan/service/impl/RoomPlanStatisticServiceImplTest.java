/*
 * Tests RoomPlanStatisticService against a fresh plan built before each test. The plan has three
 * room codes on two rooms, one room used twice. It also has chat room rows and membership rows
 * whose join and quit times are set relative to the plan's createTime. Visitor figures come from
 * MarketingChannelReport rows inserted directly. Excel exports are written to a
 * MockHttpServletResponse and read back with Apache POI.
 */
package com.syrizo.scrm.roomplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.regionplan.service.impl.RegionPlanTestSupport;
import com.syrizo.scrm.roomplan.dto.ChannelStatisticDto;
import com.syrizo.scrm.roomplan.dto.MemberDetailStatisticDto;
import com.syrizo.scrm.roomplan.dto.QueryRoomMemReq;
import com.syrizo.scrm.roomplan.dto.RoomDetailStatisticDto;
import com.syrizo.scrm.roomplan.dto.RoomPlanAnalyzeDto;
import com.syrizo.scrm.roomplan.dto.req.RoomCodeDesc;
import com.syrizo.scrm.roomplan.dto.req.RoomPlanReqDto;
import com.syrizo.scrm.roomplan.service.RoomPlanService;
import com.syrizo.scrm.roomplan.service.RoomPlanStatisticService;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * RoomPlanStatisticServiceImpl: a room plan's visitors, and the joins and quits of its rooms since it began. Room one
 * (owner: a member) has an insider who stays, a customer who left, and someone who joined before the plan; room two a
 * customer who stays.
 */
@SpringBootTest(classes = Main.class)
class RoomPlanStatisticServiceImplTest extends RegionPlanTestSupport {
    @Autowired RoomPlanStatisticService statisticService;
    @Autowired RoomPlanService roomPlanService;
    @Autowired WeworkChatRoomMapper chatRoomMapper;
    @Autowired WeworkChatRoomRelationMapper relationMapper;
    @Autowired WeworkContactMapper contactMapper;
    @Autowired WeworkCorpMapper corpMapper;
    @Autowired MarketingChannelReportMapper reportMapper;

    /**
     * These are reassigned by planWithRooms. JUnit makes a new instance for each test, so the room
     * ids are also new each time.
     */
    MarketingPlan plan;
    Channel c1;
    String roomOne = "wr" + uid();
    String roomTwo = "wr" + uid();
    WeworkUser owner;
    WeworkUser insider;
    WeworkContact left;
    WeworkContact stays;

    @BeforeEach
    void planWithRooms() {
        // This corp row supplies the corp name that member analysis reports for an insider, "corp
        // " plus corpId.
        WeworkCorp corp = new WeworkCorp();
        corp.setBizId(bizId);
        corp.setCorpId(corpId);
        corp.setCorpName("corp " + corpId);
        corpMapper.insertSelective(corp);
        owner = weworkUserMapper.queryWeworkUserByNum(member(null));
        insider = weworkUserMapper.queryWeworkUserByNum(member(null));
        left = contact();
        stays = contact();
        c1 = channel("c1");
        RoomPlanReqDto req = new RoomPlanReqDto();
        req.setName("room " + uid().substring(0, 8));
        req.setStatisticType(1);
        req.setLiveCodeType(1);
        req.setGroupType(0);
        req.setBgImg("http://bg");
        // roomOne appears in two codes, so room statistics must merge them: the room tests expect
        // two rooms, not three.
        req.setRoomCodeSettings(Arrays.asList(code(roomOne), code(roomTwo), code(roomOne)));
        req.setChannelIds(new ArrayList<>(Collections.singletonList(c1.getNum())));
        roomPlanService.addRoomPlan(req);
        plan = plan(req.getId());
        // The rooms are inserted only after the plan exists. Their member rows are then timed from
        // the plan's createTime.
        room(roomOne, "room one");
        room(roomTwo, "room two");
        Date start = plan.getCreateTime();
        // All member times are offset from the plan start. Joins at +1 second count as since the
        // plan began. "early" joined a day before and must be left out. "left" quits at +2
        // seconds. Type 1 is used for the insider and type 2 for customers.
        member(roomOne, insider.getWeworkUserId(), 1, "insider", DateUtils.addSeconds(start, 1), null);
        member(roomOne, left.getContactId(), 2, "left", DateUtils.addSeconds(start, 1), DateUtils.addSeconds(start, 2));
        member(roomOne, "wm" + uid(), 2, "early", DateUtils.addDays(start, -1), null);
        member(roomTwo, stays.getContactId(), 2, "stays", DateUtils.addSeconds(start, 1), null);
    }

    static RoomCodeDesc code(String roomId) {
        RoomCodeDesc c = new RoomCodeDesc();
        c.setRoomId(roomId);
        c.setRoomCode("http://room/" + roomId);
        // Expiry is a day ahead and the limit is 5. No group is set because the plan uses
        // groupType 0.
        c.setExpireTime(DateUtils.addDays(new Date(), 1));
        c.setMaxScanCount(5L);
        return c;
    }

    /**
     * A customer whose avatar, corp name and customer number are read back by member analysis.
     */
    WeworkContact contact() {
        WeworkContact c = new WeworkContact();
        c.setBizId(bizId);
        c.setCorpId(corpId);
        c.setContactId("wm" + uid());
        c.setAvatar("http://avatar/" + c.getContactId());
        c.setCorpName("their corp");
        c.setCustomerNum("cn" + uid());
        contactMapper.insertSelective(c);
        return c;
    }

    void room(String roomId, String name) {
        WeworkChatRoom r = new WeworkChatRoom();
        r.setBizId(bizId);
        r.setCorpId(corpId);
        r.setWeworkRoomId(roomId);
        r.setName(name);
        // Both rooms are owned by owner, whose name the statistics show as room owner.
        r.setOwner(owner.getWeworkUserId());
        chatRoomMapper.insertSelective(r);
    }

    /** A member of the room; with quit, one who left then. */
    void member(String roomId, String memberId, int type, String name, Date joined, Date quit) {
        WeworkChatRoomRelation m = new WeworkChatRoomRelation();
        m.setBizId(bizId);
        m.setCorpId(corpId);
        m.setWeworkRoomId(roomId);
        m.setMemberId(memberId);
        m.setType(type);
        m.setName(name);
        m.setJoinTime(joined);
        // A quit is recorded as isDeleted 1 with updateTime at the quit moment. A member still in
        // the room has updateTime equal to the join time.
        m.setIsDeleted(quit == null ? 0 : 1);
        m.setCreateTime(joined);
        m.setUpdateTime(quit == null ? joined : quit);
        relationMapper.insertSelective(m);
    }

    void report(Long channelId, String uniqId, Date when) {
        MarketingChannelReport r = new MarketingChannelReport();
        r.setBizId(bizId);
        r.setCorpId(corpId);
        r.setPlanId(plan.getId());
        // Pass c1's id for the bound channel, or -1 for the plan's default channel.
        r.setChannelId(channelId);
        r.setUniqId(uniqId);
        r.setReportTime(when);
        reportMapper.insertSelective(r);
    }

    BaseDto byNum() {
        BaseDto b = new BaseDto();
        b.setId(plan.getNum());
        return b;
    }

    /**
     * As the tests use it, type null means all members, 0 means those who left and 1 means those
     * still in. A roomId narrows the result to one room.
     */
    QueryRoomMemReq members(Integer type, String roomId) {
        QueryRoomMemReq q = new QueryRoomMemReq();
        q.setId(plan.getNum());
        q.setType(type);
        q.setRoomId(roomId);
        return q;
    }

    static List<String> names(List<MemberDetailStatisticDto> list) {
        // Sorted so the assertions do not depend on the order the service returns.
        return list.stream().map(MemberDetailStatisticDto::getNickName).sorted().collect(Collectors.toList());
    }

    /**
     * Reads every row of the first sheet. getStringCellValue requires each cell to be a text cell,
     * so numbers are expected exported as strings such as "2".
     */
    static List<List<String>> rows(MockHttpServletResponse response) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    void getAnalyzeCountsVisitorsJoinsAndQuitsSinceThePlanBegan() {
        report(c1.getId(), "u1", new Date());
        report(-1L, "u1", new Date());
        report(c1.getId(), "u2", DateUtils.addDays(new Date(), -3));
        RoomPlanAnalyzeDto got = statisticService.getAnalyze(byNum());
        assertEquals(Arrays.asList(2, 1, 3, 3, 1, 1), Arrays.asList(got.getPlanStatistic().getTotalCount(), got.getPlanStatistic().getDayCount(),
                got.getRoomStatistic().getTotalCount(), got.getRoomStatistic().getDayCount(),
                got.getLostStatistic().getTotalCount(), got.getLostStatistic().getDayCount()));

        BaseDto unknown = new BaseDto();
        unknown.setId("nope" + uid());
        // A plan number that matches no plan throws rather than answering empty figures.
        assertThrows(BusinessException.class, () -> statisticService.getAnalyze(unknown));
    }

    @Test
    void roomDetailAndItsExportShowEachRoomOnce() throws Exception {
        BaseDto params = byNum();
        PageDto page = new PageDto();
        page.setPageNum(1);
        page.setPageSize(1);
        params.setPageDto(page);
        // With page size 1 only one room comes back, but the count is 2: roomOne counts once
        // despite its two codes.
        List<RoomDetailStatisticDto> first = statisticService.getRoomDetailAnalyze(params);
        assertEquals(2, page.getCount());
        RoomDetailStatisticDto one = first.get(0);
        // Room one: 2 members still in (insider and early), 2 joins since start (insider and
        // left), 1 quit (left).
        assertEquals(Arrays.asList(1, "room one", owner.getName(), 2, 2, 1), Arrays.asList(first.size(), one.getRoomName(), one.getNickName(),
                one.getMemberCount(), one.getInCount(), one.getOutCount()));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // The export is given no page, so it holds the header and both rooms. Room two has one
        // member, one join and no quit.
        statisticService.roomDataExport(response, byNum());
        assertEquals(Arrays.asList(Arrays.asList("群名称", "群主", "群人数", "入群人数", "退群人数"),
                Arrays.asList("room one", owner.getName(), "2", "2", "1"), Arrays.asList("room two", owner.getName(), "1", "1", "0")),
                rows(response));
    }

    @Test
    void channelAnalyzeAndItsExportGivePvAndUvPerChannel() throws Exception {
        // c1 gets two reports from one visitor, pv 2 and uv 1. The default channel gets one
        // report, pv 1 and uv 1.
        report(c1.getId(), "u1", new Date());
        report(c1.getId(), "u1", new Date());
        report(-1L, "u2", new Date());
        List<ChannelStatisticDto> got = statisticService.getChannelAnalyze(byNum());
        // c1 is identified by its number and name. The default channel appears as -1 under a fixed
        // name.
        assertEquals(Arrays.asList(c1.getNum() + ":c1:2:1", "-1:企微渠道:1:1"), got.stream()
                .map(c -> c.getChannelId() + ":" + c.getChannelName() + ":" + c.getPv() + ":" + c.getUv()).collect(Collectors.toList()));

        MockHttpServletResponse response = new MockHttpServletResponse();
        statisticService.channelDataExport(response, byNum());
        // Row 0 is the header. Each export row holds only channel name, pv and uv.
        assertEquals(Arrays.asList("c1", "2", "1"), rows(response).get(1));
    }

    @Test
    void memberAnalyzeListsWhoJoinedSinceThePlanBeganByStayAndRoom() throws Exception {
        // Only members who joined since the plan began are listed, so "early" is missing.
        assertEquals(Arrays.asList("insider", "left", "stays"), names(statisticService.getMemberAnalyze(members(null, null))));
        List<MemberDetailStatisticDto> gone = statisticService.getMemberAnalyze(members(0, null));
        MemberDetailStatisticDto l = gone.get(0);
        // The one who left is marked not in the room and as a customer. Corp name, customer number
        // and avatar come from the contact row, and room and owner come from room one.
        assertEquals(Arrays.asList(1, "left", 0, "否", 1, "their corp", left.getCustomerNum(), left.getAvatar(), "room one", owner.getName()),
                Arrays.asList(gone.size(), l.getNickName(), l.getIsAtRoom(), l.getIsAtRoomDesc(), l.getIsCustomer(), l.getCorpName(),
                        l.getCustomerNum(), l.getAvatar(), l.getRoomName(), l.getOwnerNickName()));
        List<MemberDetailStatisticDto> inside = statisticService.getMemberAnalyze(members(1, roomOne));
        // The insider is not a customer. Its corp name comes from the corp row, and its avatar
        // from its user.
        assertEquals(Arrays.asList(1, "insider", 0, "corp " + corpId, insider.getAvatar()), Arrays.asList(inside.size(),
                inside.get(0).getNickName(), inside.get(0).getIsCustomer(), inside.get(0).getCorpName(), inside.get(0).getAvatar()));

        MockHttpServletResponse response = new MockHttpServletResponse();
        // Narrowing to roomTwo leaves one member, so the export has a header and one row.
        statisticService.roomMemberDataExport(response, members(null, roomTwo));
        List<List<String>> rows = rows(response);
        assertEquals(Arrays.asList("群成员", "是否在群", "入群时间", "群主", "所属群"), rows.get(0));
        // Column 2, the join time, is not compared.
        assertEquals(Arrays.asList("stays", "是", owner.getName(), "room two"), Arrays.asList(rows.get(1).get(0), rows.get(1).get(1),
                rows.get(1).get(3), rows.get(1).get(4)));
        assertEquals(2, rows.size());
    }
}
