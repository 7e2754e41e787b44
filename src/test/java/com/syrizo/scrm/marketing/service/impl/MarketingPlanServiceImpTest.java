/*
 * Exercises the plan service inside the Spring context on top of the shared fixtures. It covers
 * adding plans with groups, weighted members, channels and per-channel welcomes, then reading them
 * back through the detail, list, picker list and export. It checks that malformed or
 * duplicate-named plans are refused and that edits regroup members along with the QR codes that
 * follow them. It also covers drafts kept as raw JSON until saved as live plans, switching plans
 * off and on, deleting with cleanup, and the client page's live count.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingConfigMapper;
import com.syrizo.scrm.marketing.dto.IdsReq;
import com.syrizo.scrm.marketing.dto.MarketingListItemDto;
import com.syrizo.scrm.marketing.dto.MarketingListParams;
import com.syrizo.scrm.marketing.dto.MarketingPlanDetailDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanExportDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDetailDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanGroupDto;
import com.syrizo.scrm.marketing.dto.MarketingPlanSwitchParams;
import com.syrizo.scrm.marketing.dto.PlanDto;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.dto.client.MarketingGroupInfoDto;
import com.syrizo.scrm.marketing.dto.client.MarketingInfoDto;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Channel plans: added, read, listed, edited, drafted, switched, deleted, and shown to the client page. */
@SpringBootTest(classes = Main.class)
class MarketingPlanServiceImpTest extends MarketingTestSupport {
    /**
     * Used to count the live config rows of a plan after it is deleted.
     */
    @Autowired MarketingConfigMapper configMapper;

    /**
     * Wraps a plan number in the request type that the detail and delete calls take.
     */
    static BaseDto id(String id) {
        BaseDto b = new BaseDto();
        b.setId(id);
        return b;
    }

    /**
     * Builds the client-page request; the tests below pass it a link number.
     */
    static ClientParamsDto param(String id) {
        ClientParamsDto d = new ClientParamsDto();
        d.setId(id);
        return d;
    }

    /**
     * A name filter narrows the list to the single plan just added, since each test builds its
     * names with a fresh suffix.
     */
    MarketingListParams named(String name) {
        MarketingListParams params = new MarketingListParams();
        params.setName(name);
        return params;
    }

    @Test
    void addStoresThePlanAndDetailAndListReadItBack() {
        List<String> tagIds = tags("grp-" + uid(), "vip");
        // The name is padded with spaces; the stored name is expected to be trimmed.
        MarketingPlanDto dto = planDto(" plan-" + uid() + " ", tagIds.get(0));
        Channel c = channel("vip");
        dto.setChannelIds(new ArrayList<>(Arrays.asList(c.getNum())));
        dto.getChannelRemarkWelcome().add(welcome(c, "vip-remark", "hi vip"));
        dto.setInitNumber(100);
        MarketingPlan plan = add(dto);
        assertEquals(dto.getName().trim(), plan.getName());
        assertEquals(1, plan.getType());
        assertEquals(100, plan.getInitNumbers());
        // The fixture's two members carry weights 3 and 6; they are sorted because the stored
        // order is not fixed.
        assertEquals(Arrays.asList(3, 6), groupUsers(plan).stream().map(MarketingPlanGroupUser::getWeight).sorted().collect(Collectors.toList()));
        assertTrue(link(plan, c.getId()).getUrl().endsWith(link(plan, c.getId()).getNum()));
        // a weighted group: one code a member
        assertEquals(2, qrcodes(plan).size());

        // The detail comes back as Object; a live plan is a detail DTO, while a draft comes back
        // as a JSONObject.
        MarketingPlanDetailDto read = (MarketingPlanDetailDto) planService.getMarketingPlan(id(plan.getNum()));
        assertEquals(plan.getName(), read.getName());
        assertEquals("from-plan", read.getAddFriendRemark());
        assertEquals("welcome", read.getAddFriendWelcome().getText());
        // Channels are listed by their numbers, not their database ids.
        assertEquals(Arrays.asList(c.getNum()), read.getChannelList().stream().map(ChannelDto::getId).collect(Collectors.toList()));
        assertEquals("vip-remark", read.getChannelRemarkWelcome().get(0).getAddFriendRemark());
        assertEquals("hi vip", read.getChannelRemarkWelcome().get(0).getAddFriendWelcome().getText());
        MarketingPlanGroupDetailDto g = read.getGroups().get(0);
        assertEquals(1, g.getAllocType());
        assertEquals(Arrays.asList("vip"), g.getWeworkTagList().stream().map(t -> t.getName()).collect(Collectors.toList()));
        assertEquals(2, g.getWeworkUserList().size());
        assertEquals(1, read.getAutoPass().getIsAutoPass());

        List<MarketingListItemDto> list = planService.list(named(plan.getName()));
        assertEquals(1, list.size());
        assertEquals(plan.getNum(), list.get(0).getId());
        assertEquals("operator", list.get(0).getCreatorName());
        // No visits yet, so pv is 0.
        assertEquals(0, list.get(0).getPv());
        assertEquals(2, list.get(0).getWeworkUserList().size());
        assertEquals(Arrays.asList(plan.getNum()), planService.planList(named(plan.getName())).stream().map(PlanDto::getId).collect(Collectors.toList()));
        assertThrows(BusinessException.class, () -> planService.getMarketingPlan(id("no-" + uid())));
    }

    @Test
    void addRefusesBadPlansAndRepeatedNames() {
        MarketingPlan plan = add(planDto("same-" + uid()));
        // A repeated name fails with BusinessException, while the shape errors below fail with
        // IllegalArgumentException instead.
        assertThrows(BusinessException.class, () -> planService.addMarketingPlan(planDto(plan.getName())));
        MarketingPlanDto noGroups = planDto("x-" + uid());
        noGroups.setGroups(new ArrayList<>());
        MarketingPlanDto badStats = planDto("x-" + uid());
        // Statistic type 3 is refused; type 2 is accepted elsewhere.
        badStats.setStatisticType(3);
        MarketingPlanDto noMembers = planDto("x-" + uid());
        noMembers.getGroups().get(0).setWeworkUserIds(new ArrayList<>());
        MarketingPlanDto badAlloc = planDto("x-" + uid());
        // Alloc type 5 is refused; 1 and -1 are accepted elsewhere.
        badAlloc.getGroups().get(0).setAllocType(5);
        MarketingPlanDto twins = planDto("x-" + uid());
        // A second group taken from another fixture plan is added, and the plan carrying it is
        // refused.
        twins.getGroups().add(planDto("y").getGroups().get(0));
        for (MarketingPlanDto bad : Arrays.asList(noGroups, badStats, noMembers, badAlloc, twins)) {
            assertThrows(IllegalArgumentException.class, () -> planService.addMarketingPlan(bad));
        }
        // A refused add leaves no plan behind under that name.
        assertTrue(planService.list(named(twins.getName())).isEmpty());
    }

    @Test
    void editRegroupsMembersAndTheirCodes() {
        MarketingPlanDto dto = planDto("edit-" + uid());
        MarketingPlan plan = add(dto);
        // The group's number is kept so the same group can be found after the edit.
        String groupNum = dto.getGroups().get(0).getId();
        // the weighted group becomes an unallocated one of me; a second group takes other
        MarketingPlanGroupDto g1 = dto.getGroups().get(0);
        g1.setAllocType(-1);
        g1.setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum())));
        // Weights are cleared along with the switch to alloc type -1.
        g1.setWeworkUserWeights(null);
        MarketingPlanGroupDto g2 = new MarketingPlanGroupDto();
        g2.setName("g2");
        g2.setWeworkUserIds(new ArrayList<>(Arrays.asList(other.getNum())));
        dto.getGroups().add(g2);
        dto.setName("edited-" + uid());
        dto.setAddFriendRemark("changed");
        planService.editMarketingPlan(dto);

        assertEquals(dto.getName(), planMapper.selectByNum(plan.getNum()).getName());
        MarketingPlanDetailDto read = (MarketingPlanDetailDto) planService.getMarketingPlan(id(plan.getNum()));
        assertEquals("changed", read.getAddFriendRemark());
        assertEquals(Arrays.asList("g1", "g2"), read.getGroups().stream().map(MarketingPlanGroupDetailDto::getName).sorted().collect(Collectors.toList()));
        MarketingPlanGroupDetailDto first = read.getGroups().stream().filter(g -> g.getId().equals(groupNum)).findFirst().get();
        assertEquals(-1, first.getAllocType());
        assertEquals(Arrays.asList(me.getNum()), first.getWeworkUserList().stream().map(u -> u.getId()).collect(Collectors.toList()));
        // one code a group now, none a member
        List<MarketingQrcode> codes = qrcodes(plan);
        assertEquals(2, codes.size());
        // Two groups give 2 codes; a null group-member id means none of them is tied to a member.
        assertTrue(codes.stream().allMatch(q -> q.getPlanGroupUserId() == null), codes.toString());

        // the second group is removed (a save takes its members out of the request's lists)
        g1.setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum())));
        // Flagging the group as deleted removes it on save, which leaves 1 group and 1 code.
        g2.setIsDeleted(1);
        planService.editMarketingPlan(dto);
        assertEquals(1, ((MarketingPlanDetailDto) planService.getMarketingPlan(id(plan.getNum()))).getGroups().size());
        assertEquals(1, qrcodes(plan).size());

        MarketingPlan another = add(planDto("taken-" + uid()));
        dto.setName(another.getName());
        // The member list is filled again before each edit because the previous save emptied it.
        g1.setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum())));
        assertThrows(BusinessException.class, () -> planService.editMarketingPlan(dto));
        // A free name is restored so that each following refusal has only one cause.
        dto.setName("free-" + uid());
        // a group of another plan is refused
        MarketingPlanDto foreign = planDto("foreign-" + uid());
        add(foreign);
        g1.setId(foreign.getGroups().get(0).getId());
        g1.setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum())));
        assertThrows(BusinessException.class, () -> planService.editMarketingPlan(dto));
        // The refused edit left the plan's single member in place.
        assertEquals(1, groupUsers(plan).size());
        dto.setId("no-" + uid());
        g1.setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum())));
        // An unknown plan number is refused with BusinessException.
        assertThrows(BusinessException.class, () -> planService.editMarketingPlan(dto));
    }

    @Test
    void draftsAreKeptAsJsonUntilDeleted() {
        String name = "draft-" + uid();
        // A draft stores the posted JSON and returns the new plan's number; the detail call hands
        // back that JSON with the number added as "id".
        String num = planService.draftMarketing("{\"name\":\"" + name + "\",\"initNumber\":5}");
        MarketingPlan plan = planMapper.selectByNum(num);
        assertEquals(1, plan.getIsDraft());
        JSONObject json = (JSONObject) planService.getMarketingPlan(id(num));
        assertEquals(num, json.getString("id"));
        assertEquals(5, json.getIntValue("initNumber"));
        // a draft without a name keeps its name; the draft's JSON is replaced
        planService.draftMarketing("{\"id\":\"" + num + "\",\"initNumber\":7}");
        // The second save names no plan, yet the stored name stays; only the JSON is replaced
        // (initNumber goes from 5 to 7).
        assertEquals(name, planMapper.selectByNum(num).getName());
        assertEquals(7, ((JSONObject) planService.getMarketingPlan(id(num))).getIntValue("initNumber"));
        MarketingListItemDto item = planService.list(named(name)).get(0);
        assertEquals(1, item.getIsDraft());
        // A draft reports no QR code config errors.
        assertTrue(item.getConfigQrcodeErrors().isEmpty());
        // a draft is not switched
        MarketingPlanSwitchParams off = new MarketingPlanSwitchParams();
        off.setId(num);
        off.setIsEnabled(0);
        planService.enable(off);
        // Switching a draft off leaves it enabled and does not throw.
        assertEquals(1, planMapper.selectByNum(num).getIsEnabled());

        planService.delMarketingPlan(id(num));
        // Deletion only flags the row, which is still found by number, while the detail call then
        // refuses it.
        assertEquals(1, planMapper.selectByNum(num).getIsDeleted());
        assertThrows(BusinessException.class, () -> planService.getMarketingPlan(id(num)));
        // Saving a draft under an unknown number is refused.
        assertThrows(BusinessException.class, () -> planService.draftMarketing("{\"id\":\"no-" + uid() + "\"}"));

        // a draft saved as a plan goes live with its groups, link and codes
        String next = planService.draftMarketing("{\"name\":\"n-" + uid() + "\"}");
        MarketingPlanDto dto = planDto("live-" + uid());
        dto.setId(next);
        // Editing with the draft's number turns it into a live plan with 2 members and 2 codes.
        planService.editMarketingPlan(dto);
        MarketingPlan live = planMapper.selectByNum(next);
        assertEquals(0, live.getIsDraft());
        assertEquals(dto.getName(), ((MarketingPlanDetailDto) planService.getMarketingPlan(id(next))).getName());
        assertEquals(2, groupUsers(live).size());
        assertEquals(2, qrcodes(live).size());
    }

    @Test
    void theExportListsThePlansLinksAndLeavesDraftsOut() {
        MarketingPlan plan = add(planDto("exp-" + uid()));
        String draft = planService.draftMarketing("{\"name\":\"d-" + uid() + "\"}");
        IdsReq ids = new IdsReq();
        ids.setIds(Arrays.asList(plan.getNum(), draft));
        List<MarketingPlanExportDto> rows = planService.exportList(ids);
        // The export has rows per link, so names repeat; distinct collapses them, and only the
        // live plan's name remains because the draft is left out.
        assertEquals(Arrays.asList(plan.getName()), rows.stream().map(MarketingPlanExportDto::getName).distinct()
                .collect(Collectors.toList()));
    }

    @Test
    void switchingOffDropsTheCodesAndDeletingClearsThePlan() throws Exception {
        MarketingPlan plan = add(planDto("switch-" + uid()));
        Long groupId = groupUsers(plan).get(0).getPlanGroupId();
        // The group's allocation list holds 3 entries before the plan is switched off.
        assertEquals(3, allocList(plan, groupId).size());
        MarketingPlanSwitchParams p = new MarketingPlanSwitchParams();
        p.setId(plan.getNum());
        p.setIsEnabled(0);
        planService.enable(p);
        assertEquals(0, planMapper.selectByNum(plan.getNum()).getIsEnabled());
        // Switching off removes every code; switching back on restores the 2 member codes.
        assertTrue(qrcodes(plan).isEmpty());
        p.setIsEnabled(1);
        planService.enable(p);
        assertEquals(1, planMapper.selectByNum(plan.getNum()).getIsEnabled());
        assertEquals(2, qrcodes(plan).size());
        p.setIsEnabled(2);
        // Only 0 and 1 are accepted as the enabled flag; 2 is refused.
        assertThrows(IllegalArgumentException.class, () -> planService.enable(p));

        planService.delMarketingPlan(id(plan.getNum()));
        assertEquals(1, planMapper.selectByNum(plan.getNum()).getIsDeleted());
        // Deleting removes members, codes and the own link, and leaves no live config rows.
        assertTrue(groupUsers(plan).isEmpty());
        assertTrue(qrcodes(plan).isEmpty());
        assertNull(link(plan, -1L));
        MarketingConfig config = new MarketingConfig();
        config.setPlanId(plan.getId());
        config.setIsDeleted(0);
        assertEquals(0, configMapper.selectCount(config));
        // The Redis list keyed "marketing:alloc:<planId>:<groupId>" is emptied; a range of 0 to -1
        // reads the whole list.
        assertTrue(stringRedis.opsForList().range("marketing:alloc:" + plan.getId() + ":" + groupId, 0, -1).isEmpty());
        assertThrows(BusinessException.class, () -> planService.delMarketingPlan(id("no-" + uid())));
    }

    @Test
    void theClientPageShowsTheLiveCountAndAMemberCode() throws Exception {
        MarketingPlanDto dto = planDto("client-" + uid());
        dto.setInitNumber(100);
        MarketingPlan plan = add(dto);
        Long groupId = groupUsers(plan).get(0).getPlanGroupId();
        allocList(plan, groupId);
        added(plan, -1L, me, "wm" + uid());
        added(plan, -1L, other, "wm" + uid());
        String page = link(plan, -1L).getNum();
        MarketingInfoDto info = planService.getMarketingInfo(param(page));
        assertEquals(plan.getNum(), info.getId());
        // The live count is the initial 100 plus the 2 contacts added through the own link: 102.
        assertEquals(102, info.getActiveNumber());
        List<MarketingGroupInfoDto> groups = info.getGroups();
        assertEquals(1, groups.size());
        // The page's group id matches the state of one of the plan's codes.
        assertTrue(qrcodes(plan).stream().anyMatch(q -> q.getState().equals(groups.get(0).getId())));
        // An unknown link number and a disabled plan both give null rather than an exception.
        assertNull(planService.getMarketingInfo(param("no-" + uid())));
        MarketingPlanSwitchParams off = new MarketingPlanSwitchParams();
        off.setId(plan.getNum());
        off.setIsEnabled(0);
        planService.enable(off);
        assertNull(planService.getMarketingInfo(param(page)));
    }

    @Test
    void theListFiltersByMemberAndStateAndPages() {
        MarketingPlan both = add(planDto("both-" + uid()));
        MarketingPlanDto mine = planDto("mine-" + uid());
        mine.getGroups().get(0).setWeworkUserIds(new ArrayList<>(Arrays.asList(me.getNum())));
        MarketingPlan onlyMe = add(mine);
        MarketingPlanSwitchParams off = new MarketingPlanSwitchParams();
        off.setId(onlyMe.getNum());
        off.setIsEnabled(0);
        planService.enable(off);
        MarketingListParams byMember = new MarketingListParams();
        byMember.setWeworkUserId(other.getNum());
        // Only the plan that keeps the other member matches that member's filter.
        assertEquals(Arrays.asList(both.getNum()), planService.list(byMember).stream().map(MarketingListItemDto::getId).collect(Collectors.toList()));
        MarketingListParams disabled = new MarketingListParams();
        disabled.setIsEnabled(0);
        assertEquals(Arrays.asList(onlyMe.getNum()), planService.list(disabled).stream().map(MarketingListItemDto::getId).collect(Collectors.toList()));
        // the plan names offered for picking are of enabled plans only
        assertEquals(Arrays.asList(both.getNum()), planService.planList(new MarketingListParams()).stream().map(PlanDto::getId).collect(Collectors.toList()));
        MarketingListParams paged = new MarketingListParams();
        paged.setPageDto(new PageDto());
        paged.getPageDto().setPageSize(1);
        assertEquals(Arrays.asList(onlyMe.getNum()), planService.list(paged).stream().map(MarketingListItemDto::getId).collect(Collectors.toList()));
        // With page size 1, the later-added plan comes first, and the count of all matches (2) is
        // written back into the PageDto.
        assertEquals(2, paged.getPageDto().getCount());
    }
}
