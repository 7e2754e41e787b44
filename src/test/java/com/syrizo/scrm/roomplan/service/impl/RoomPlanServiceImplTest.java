/*
 * Tests RoomPlanService inside a Spring Boot context, using the real mappers. Each test builds a
 * plan with addRoomPlan and then checks two things: the rows it wrote, and what the visitor calls
 * (getPlanInfo, getPlanRoomCodeInfo) and admin calls (list, detail, edit, enable) return. The
 * builders code and roomPlan assemble request objects. add creates a plan and reloads it, and
 * visit plays one visitor asking for a code. Fields such as corpId, bizId, user, planMapper and
 * marketingChannelMapper, and helpers such as channel, plan, marketingChannel and member, are
 * inherited from RegionPlanTestSupport. Many assertions index the result of queryRoomCodeByPlanId,
 * so they rely on codes coming back in the order they were submitted.
 */
package com.syrizo.scrm.roomplan.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.dto.RoomPlanChannelResp;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannelReport;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroup;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanRoomCode;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanRoomCodeJoinLog;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanRoomCodeJoinLogMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanRoomCodeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.regionplan.service.impl.RegionPlanTestSupport;
import com.syrizo.scrm.roomplan.dto.client.ClientGroupParam;
import com.syrizo.scrm.roomplan.dto.client.RoomCodeInfo;
import com.syrizo.scrm.roomplan.dto.client.RoomGroupInfo;
import com.syrizo.scrm.roomplan.dto.client.RoomPlanInfo;
import com.syrizo.scrm.roomplan.dto.req.RoomBaseReqDto;
import com.syrizo.scrm.roomplan.dto.req.RoomCodeDesc;
import com.syrizo.scrm.roomplan.dto.req.RoomEnableReqDto;
import com.syrizo.scrm.roomplan.dto.req.RoomLiveCodeDesc;
import com.syrizo.scrm.roomplan.dto.req.RoomPlanInfoReqDto;
import com.syrizo.scrm.roomplan.dto.req.RoomPlanReqDto;
import com.syrizo.scrm.roomplan.dto.resp.RoomPlanInfoResp;
import com.syrizo.scrm.roomplan.service.RoomPlanService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** RoomPlanServiceImpl: room plans of room QR codes or live codes, and the code each visitor of a plan's page is handed. */
@SpringBootTest(classes = Main.class)
class RoomPlanServiceImplTest extends RegionPlanTestSupport {
    @Autowired RoomPlanService roomPlanService;
    @Autowired MarketingPlanGroupMapper groupMapper;
    @Autowired MarketingPlanRoomCodeMapper roomCodeMapper;
    @Autowired MarketingPlanRoomCodeJoinLogMapper joinLogMapper;
    @Autowired MarketingChannelReportMapper reportMapper;
    @Autowired WeworkChatRoomMapper chatRoomMapper;
    /**
     * Two properties are joined into the host prefix. The default channel's URL is expected to be
     * this prefix plus "/room/plan?num=" and the channel number.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}") String host;

    /**
     * Computed once when the class loads, 30 days ahead, so codes given this expiry stay unexpired
     * for a whole run.
     */
    static final Date FUTURE = DateUtils.addDays(new Date(), 30);

    /**
     * The QR URL is derived from roomId, so each code's URL is distinct and can be predicted in
     * assertions. A null or empty group is used to test group rules, and max is the per-code scan
     * limit that the visit tests use up.
     */
    static RoomCodeDesc code(String roomId, long max, String group, Date expire) {
        RoomCodeDesc c = new RoomCodeDesc();
        c.setRoomId(roomId);
        c.setRoomCode("http://room/" + roomId);
        c.setExpireTime(expire);
        c.setMaxScanCount(max);
        c.setGroupName(group);
        return c;
    }

    /**
     * As the tests use it, groupType 1 sorts codes into named groups and 0 means no groups.
     * liveCodeType 1 means room QR codes, and the live-code test switches it to 2. The name takes
     * 8 characters of uid() so each plan's name differs, because addRoomPlan refuses a name
     * already in use. An empty channel list binds no extra channel.
     */
    static RoomPlanReqDto roomPlan(int groupType, RoomCodeDesc... codes) {
        RoomPlanReqDto r = new RoomPlanReqDto();
        r.setName("room " + uid().substring(0, 8));
        r.setStatisticType(1);
        r.setLiveCodeType(1);
        r.setGroupType(groupType);
        r.setBgImg("http://bg");
        r.setRoomCodeSettings(Arrays.asList(codes));
        r.setChannelIds(Collections.emptyList());
        return r;
    }

    /** Makes the plan through the program; answers it. */
    MarketingPlan add(RoomPlanReqDto req) {
        // addRoomPlan writes the new plan's number into req's id. plan() looks the plan up by that
        // number, the same key later passed as plan.getNum().
        roomPlanService.addRoomPlan(req);
        return plan(req.getId());
    }

    static String room() {
        return "wr" + uid();
    }

    /**
     * Sends the plan number and, for grouped plans, the group number. A null group is used for
     * plans without groups. uniqId stands for one visitor, and the call answers null when the
     * group has no usable code left.
     */
    RoomCodeInfo visit(MarketingPlan plan, MarketingPlanGroup group, String uniqId) {
        ClientGroupParam p = new ClientGroupParam();
        p.setPlanId(plan.getNum());
        p.setGroupId(group == null ? null : group.getNum());
        return roomPlanService.getPlanRoomCodeInfo(p, uniqId);
    }

    MarketingPlanGroup group(MarketingPlan plan, String name) {
        // get() throws if no group has that name, which fails the test rather than returning null.
        return groupMapper.getPlanGroupsByPlanId(plan.getId()).stream().filter(g -> g.getName().equals(name)).findFirst().get();
    }

    static RoomBaseReqDto base(String num) {
        RoomBaseReqDto b = new RoomBaseReqDto();
        // The id field carries the plan's number, not its database id.
        b.setId(num);
        return b;
    }

    @Test
    void addRoomPlanMakesGroupsCodesAndChannelsAndTheGroupPageListsTheGroups() {
        Channel c1 = channel("c1");
        RoomPlanReqDto req = roomPlan(1, code(room(), 1, "A", FUTURE), code(room(), 2, "A", FUTURE), code(room(), 5, "B", FUTURE));
        req.setChannelIds(Collections.singletonList(c1.getNum()));
        MarketingPlan plan = add(req);

        // A room plan is stored with type 4 and starts enabled.
        assertEquals(Arrays.asList(4, 1, 1, "http://bg"), Arrays.asList(plan.getType(), plan.getLiveCodeType(), plan.getIsEnabled(), plan.getBgImg()));
        List<MarketingPlanRoomCode> codes = roomCodeMapper.queryRoomCodeByPlanId(plan.getId(), corpId, null);
        // Three codes are stored in submission order with limits 1, 2 and 5. The two "A" codes
        // share one group, so only two groups exist.
        assertEquals(Arrays.asList(1L, 2L, 5L), codes.stream().map(MarketingPlanRoomCode::getMaxScanCount).collect(Collectors.toList()));
        assertEquals(group(plan, "A").getId(), codes.get(1).getPlanGroupId());
        assertEquals(group(plan, "B").getId(), codes.get(2).getPlanGroupId());
        // The default channel, the one every plan gets, is stored with channelId -1.
        MarketingChannel wework = marketingChannel(plan.getId(), -1L);
        assertEquals(host + "/room/plan?num=" + wework.getNum(), wework.getUrl());
        assertEquals(c1.getId(), marketingChannelMapper.queryPlanOfChannel(corpId, plan.getId()).get(0).getChannelId());

        ClientParamsDto page = new ClientParamsDto();
        page.setId(wework.getNum());
        // The visitor page is opened by the default channel's number, yet the answer carries the
        // plan's number as its id. It lists the groups in the order A, B.
        RoomPlanInfo info = roomPlanService.getPlanInfo(page, "v" + uid());
        assertEquals(Arrays.asList(plan.getNum(), 1, Arrays.asList("A", "B")), Arrays.asList(info.getId(), info.getGroupType(),
                info.getGroupList().stream().map(RoomGroupInfo::getGroupName).collect(Collectors.toList())));

        // A different group type and code set do not help: reusing the name alone is enough to
        // make addRoomPlan throw.
        RoomPlanReqDto again = roomPlan(0, code(room(), 1, null, FUTURE));
        again.setName(req.getName());
        BusinessException e = assertThrows(BusinessException.class, () -> roomPlanService.addRoomPlan(again));
        assertTrue(e.getMessage().contains("活动名已被使用"), e.getMessage());
    }

    @Test
    void addRoomPlanRefusesTooManyScansOrAMissingGroupAndWritesNothing() {
        // A scan limit of 200 is refused.
        assertThrows(IllegalArgumentException.class, () -> roomPlanService.addRoomPlan(roomPlan(0, code(room(), 200, null, FUTURE))));
        // Under groupType 1, a code with an empty group name is refused.
        assertThrows(IllegalArgumentException.class, () -> roomPlanService.addRoomPlan(roomPlan(1, code(room(), 5, "", FUTURE))));
        MarketingPlan query = new MarketingPlan();
        query.setCorpId(corpId);
        // Counting the plans of this test's corpId finds none, so neither refused request left a
        // plan row behind.
        assertEquals(0, planMapper.selectCount(query));
    }

    @Test
    void eachVisitorKeepsItsCodeAndACodeIsHandedOutUpToItsScanLimit() {
        MarketingPlan plan = add(roomPlan(1, code(room(), 1, "A", FUTURE), code(room(), 2, "A", FUTURE), code(room(), 5, "B", FUTURE)));
        List<MarketingPlanRoomCode> codes = roomCodeMapper.queryRoomCodeByPlanId(plan.getId(), corpId, null);
        MarketingPlanGroup a = group(plan, "A");

        RoomCodeInfo first = visit(plan, a, "v1");
        assertEquals(Arrays.asList(codes.get(0).getNum(), codes.get(0).getRoomQrcode()), Arrays.asList(first.getId(), first.getRoomCode()));
        // The same visitor asking again gets the same code back, and the log count below stays at
        // 1.
        assertEquals(codes.get(0).getNum(), visit(plan, a, "v1").getId());
        MarketingPlanRoomCodeJoinLog logs = new MarketingPlanRoomCodeJoinLog();
        logs.setPlanId(plan.getId());
        assertEquals(1, joinLogMapper.selectCount(logs));
        assertEquals(codes.get(1).getNum(), visit(plan, a, "v2").getId());
        assertEquals(codes.get(1).getNum(), visit(plan, a, "v3").getId());
        // Group A is exhausted: code0 has 1 of 1 scans used and code1 has 2 of 2, so no code is
        // handed out and no log is written.
        assertNull(visit(plan, a, "v4"));
        assertEquals(codes.get(2).getNum(), visit(plan, group(plan, "B"), "v4").getId());
        assertEquals(4, joinLogMapper.selectCount(logs));
    }

    @Test
    void aVisitorWhoseCodeHasExpiredIsHandedAnother() {
        MarketingPlan plan = add(roomPlan(0, code(room(), 5, null, FUTURE), code(room(), 5, null, FUTURE)));
        List<MarketingPlanRoomCode> codes = roomCodeMapper.queryRoomCodeByPlanId(plan.getId(), corpId, null);
        assertEquals(codes.get(0).getNum(), visit(plan, null, "v1").getId());
        MarketingPlanRoomCode first = codes.get(0);
        // The first code's expiry is moved to yesterday straight through the mapper, bypassing the
        // service.
        first.setExpireTime(DateUtils.addDays(new Date(), -1));
        roomCodeMapper.updateByPrimaryKeySelective(first);
        // v1 already held code0, but now that code0 has expired the visitor is moved on to code1.
        assertEquals(codes.get(1).getNum(), visit(plan, null, "v1").getId());
    }

    @Test
    void planWithoutGroupsHandsTheCodeOnItsPageAndSkipsExpiredCodes() {
        // The first code is already expired when the plan is created, so the only usable code is
        // the second.
        RoomPlanReqDto req = roomPlan(0, code(room(), 5, null, DateUtils.addDays(new Date(), -1)), code(room(), 5, null, FUTURE));
        MarketingPlan plan = add(req);
        ClientParamsDto page = new ClientParamsDto();
        page.setId(marketingChannel(plan.getId(), -1L).getNum());

        RoomPlanInfo info = roomPlanService.getPlanInfo(page, "v" + uid());
        // With groupType 0 the page carries the code itself in codeInfo instead of a group list.
        assertEquals(0, info.getGroupType());
        assertEquals(req.getRoomCodeSettings().get(1).getRoomCode(), info.getCodeInfo().getRoomCode());

        RoomEnableReqDto off = new RoomEnableReqDto();
        off.setId(plan.getNum());
        off.setEnable(0);
        // Enable 0 switches the plan off. A switched-off plan's page then answers null.
        roomPlanService.enableRoomPlan(off);
        assertEquals(0, plan(plan.getNum()).getIsEnabled());
        assertNull(roomPlanService.getPlanInfo(page, "v" + uid()));

        // After logging in as another corp, switching the plan is refused, because the plan
        // belongs to corpId.
        TestLogin.login(redisTemplate, prefix, otherCorp());
        assertThrows(BusinessException.class, () -> roomPlanService.enableRoomPlan(off));
    }

    /**
     * Same user id and bizId but a fresh corpId, so only the corp differs from the logged-in test
     * user.
     */
    CurrentUserInfo otherCorp() {
        CurrentUserInfo other = new CurrentUserInfo();
        other.setId(user.getId());
        other.setBizId(bizId);
        other.setCorpId("wwother" + uid());
        return other;
    }

    @Test
    void liveCodePlanHandsTheLiveCode() {
        RoomLiveCodeDesc live = new RoomLiveCodeDesc();
        live.setWeworkLiveCode("http://live/" + uid());
        live.setRemark("r");
        live.setMaxScanCount(3L);
        // The plan is built with no room codes and the list is then nulled. This leaves
        // liveCodeType 2 with only the live-code settings.
        RoomPlanReqDto req = roomPlan(0);
        req.setLiveCodeType(2);
        req.setRoomCodeSettings(null);
        req.setRoomLiveCodeSettings(Collections.singletonList(live));
        MarketingPlan plan = add(req);
        // The live code's URL is handed to the visitor in the same roomCode field that room codes
        // use.
        assertEquals(live.getWeworkLiveCode(), visit(plan, null, "v1").getRoomCode());
        RoomPlanReqDto detail = roomPlanService.roomPlanDetail(base(plan.getNum()));
        // Status stays 0 after one scan out of 3. Compare the detail test, where a code with limit
        // 1 shows 1 after one scan.
        assertEquals(Arrays.asList(live.getWeworkLiveCode(), "r", 3L, 0), Arrays.asList(detail.getRoomLiveCodeSettings().get(0).getWeworkLiveCode(),
                detail.getRoomLiveCodeSettings().get(0).getRemark(), detail.getRoomLiveCodeSettings().get(0).getMaxScanCount(),
                detail.getRoomLiveCodeSettings().get(0).getStatus()));
    }

    @Test
    void listCountsCodesStillUsableAndTodaysAndAllVisitors() {
        MarketingPlan plan = add(roomPlan(0, code(room(), 1, null, FUTURE), code(room(), 5, null, FUTURE)));
        visit(plan, null, "v1");
        report(plan, "u1", new Date());
        report(plan, "u1", new Date());
        report(plan, "u2", DateUtils.addDays(new Date(), -2));

        RoomPlanInfoReqDto req = new RoomPlanInfoReqDto();
        req.setName(plan.getName());
        req.setPageDto(page());
        List<RoomPlanInfoResp> list = roomPlanService.getRoomPlanInfoList(req);
        assertEquals(1, list.size());
        RoomPlanInfoResp got = list.get(0);
        assertEquals(Arrays.asList(plan.getNum(), "operator", 2, 1, 1, 2),
                Arrays.asList(got.getId(), got.getCreateName(), got.getCodeTotalCount(), got.getCodeEfficientCount(), got.getTodayCount(), got.getTotalCount()));
        // The service writes the total match count back into the request's PageDto.
        assertEquals(1, req.getPageDto().getCount());

        BaseDto channels = new BaseDto();
        channels.setName(plan.getName());
        channels.setPageDto(page());
        List<RoomPlanChannelResp> defaults = roomPlanService.getRoomPlanDefaultChannelList(channels);
        // The default-channel list gives, per plan, the plan number and the number of its channel
        // -1.
        assertEquals(Arrays.asList(plan.getNum(), marketingChannel(plan.getId(), -1L).getNum()),
                Arrays.asList(defaults.get(0).getId(), defaults.get(0).getChannelNum()));
        assertEquals(1, channels.getPageDto().getCount());
    }

    /**
     * Inserts a visitor report on the default channel (-1) directly, so the report time can be set
     * freely instead of being taken at the time of a page visit.
     */
    void report(MarketingPlan plan, String uniqId, Date when) {
        MarketingChannelReport r = new MarketingChannelReport();
        r.setBizId(bizId);
        r.setCorpId(corpId);
        r.setPlanId(plan.getId());
        r.setChannelId(-1L);
        r.setUniqId(uniqId);
        r.setReportTime(when);
        reportMapper.insertSelective(r);
    }

    static PageDto page() {
        // First page, ten rows, enough for the single matching plan.
        PageDto p = new PageDto();
        p.setPageNum(1);
        p.setPageSize(10);
        return p;
    }

    @Test
    void detailShowsTheRoomsAndFullCodesAndEditReplacesCodesGroupsAndChannels() {
        // The chat room row shares its room id with the first code, so detail can show that room's
        // name and its owner's name. The other code's room has no such row.
        String owner = member(null);
        String roomId = room();
        WeworkChatRoom chatRoom = new WeworkChatRoom();
        chatRoom.setBizId(bizId);
        chatRoom.setCorpId(corpId);
        chatRoom.setWeworkRoomId(roomId);
        chatRoom.setName("room one");
        chatRoom.setOwner(weworkUserMapper.queryWeworkUserByNum(owner).getWeworkUserId());
        chatRoomMapper.insertSelective(chatRoom);
        Channel c1 = channel("c1");
        Channel c2 = channel("c2");
        RoomPlanReqDto req = roomPlan(1, code(roomId, 1, "A", FUTURE), code(room(), 5, "B", FUTURE));
        req.setChannelIds(Collections.singletonList(c1.getNum()));
        MarketingPlan plan = add(req);
        // One visit uses up the only scan of the code in group A, so its status becomes 1.
        visit(plan, group(plan, "A"), "v1");

        RoomPlanReqDto detail = roomPlanService.roomPlanDetail(base(plan.getNum()));
        RoomCodeDesc full = detail.getRoomCodeSettings().get(0);
        // The owner's name is expected as "member " followed by the member's number. It is
        // resolved through the room's owner id.
        assertEquals(Arrays.asList(1, "room one", "member " + owner, "A", 1), Arrays.asList(detail.getGroupType(), full.getRoomName(),
                full.getOwnerName(), full.getGroupName(), full.getStatus()));
        assertEquals(0, detail.getRoomCodeSettings().get(1).getStatus());
        assertEquals(Collections.singletonList(c1.getNum()), detail.getChannelDtos().stream().map(ChannelDto::getId).collect(Collectors.toList()));

        // The first code keeps its id and is edited in place: limit 9, moved to new group C. It is
        // sent together with one new code and no id, while the old "B" code is left out.
        full.setMaxScanCount(9L);
        full.setGroupName("C");
        RoomCodeDesc added = code(room(), 3, "C", FUTURE);
        detail.setRoomCodeSettings(Arrays.asList(full, added));
        detail.setChannelIds(Collections.singletonList(c2.getNum()));
        // The edit replaces the plan's codes, groups and channels with those in the request.
        roomPlanService.editRoomPlan(detail);

        List<MarketingPlanRoomCode> codes = roomCodeMapper.queryRoomCodeByPlanId(plan.getId(), corpId, null);
        // The edited code keeps its number with limit 9, a new code with limit 3 is added, and the
        // left-out code is gone.
        assertEquals(Arrays.asList(full.getId() + ":9", "new:3"), codes.stream()
                .map(c -> (c.getNum().equals(full.getId()) ? c.getNum() : "new") + ":" + c.getMaxScanCount()).collect(Collectors.toList()));
        // Groups A and B had no codes left after the edit, and only C remains.
        assertEquals(Collections.singletonList("C"), groupMapper.getPlanGroupsByPlanId(plan.getId()).stream()
                .map(MarketingPlanGroup::getName).collect(Collectors.toList()));
        assertEquals(group(plan, "C").getId(), codes.get(1).getPlanGroupId());
        // Channel c1 is swapped for c2 while the default channel -1 stays. Sorting in reverse puts
        // c2's positive id before -1.
        assertEquals(Arrays.asList(c2.getId(), -1L), marketingChannelMapper.queryPlanOfChannel(corpId, plan.getId()).stream()
                .map(MarketingChannel::getChannelId).sorted(Collections.reverseOrder()).collect(Collectors.toList()));
        // Raising the limit to 9 puts the code, which still has one scan used, back to status 0.
        assertEquals(0, roomPlanService.roomPlanDetail(base(plan.getNum())).getRoomCodeSettings().get(0).getStatus());
    }
}
