/*
 * Checks that `GroupSendFillService` turns a saved group send selection of ids and numbers back
 * into a result carrying the names of what was chosen. Each test inserts the chosen rows (members,
 * a department, plans, plan code groups, rooms, stages, contacts and tags) through their mappers.
 * It then builds a request of the kind that is saved, calls `fillContact`, `fillChatroom` or
 * `fillQrCode`, and casts the answer to the matching `Ext` subtype to read the names. Ids that
 * match no row are dropped or left without a name instead of failing. `fillQrCode` also writes
 * names into the tag objects of the request it is given.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroup;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPairInfo;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagGroup;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchChatroomReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchChatroomReqExt;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReqExt;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchQrCodeReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchQrCodeReqExt;
import com.syrizo.scrm.groupsend.service.GroupSendFillService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * A saved group send's selection shown back with the names of what it chose: members, departments, plans and their
 * code groups, rooms, stages, left-out customers and tags.
 */
@SpringBootTest(classes = Main.class)
class GroupSendFillServiceImplTest extends ContactTestSupport {
    @Autowired GroupSendFillService service;
    @Autowired MarketingPlanMapper planMapper;
    @Autowired MarketingPlanGroupMapper planGroupMapper;
    @Autowired CustomerStageMapper stageMapper;
    @Autowired OrganizationMapper organizationMapper;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkTagGroupMapper tagGroupMapper;
    @Autowired WeworkTagMapper tagMapper;

    /**
     * Members are created with the extra flag 1 set by `active`, so the service's member lookups
     * find them.
     */
    @Override
    protected WeworkUser member(String name) {
        return active(super.member(name), 1);
    }

    /**
     * The plan is selected by its generated `num` and not by its database id, as the requests
     * below show.
     */
    MarketingPlan plan(String name) {
        MarketingPlan p = new MarketingPlan();
        p.setBizId(biz.getId());
        p.setCorpId(corpId);
        p.setNum("mp" + uid());
        p.setName(name);
        // Type 1 and status 1 are fixed values every plan in these tests shares.
        p.setType(1);
        p.setStatus(1);
        p.setIsDeleted(0);
        planMapper.insertSelective(p);
        return p;
    }

    CustomerStage stage(String name) {
        CustomerStage s = new CustomerStage();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setStageName(name);
        // The stage value is derived from the name, e.g. `won` gives `v-won`; only the name is
        // asserted.
        s.setStageValue("v-" + name);
        s.setType(1);
        s.setIsDeleted(0);
        stageMapper.insertSelective(s);
        return s;
    }

    /** A tag group with one tag of each name; answers the group id then the tag ids. */
    List<String> tagGroup(String groupName, String... tagNames) {
        WeworkTagGroup g = new WeworkTagGroup();
        g.setBizId(biz.getId());
        g.setCorpId(corpId);
        g.setGroupId("et" + uid());
        g.setGroupName(groupName);
        g.setIsDeleted(0);
        tagGroupMapper.insertSelective(g);
        // The group id goes first and each tag id is appended in argument order. For example,
        // `tagGroup("level", "gold", "silver")` gives `[groupId, goldId, silverId]`.
        List<String> ids = Lists.newArrayList(g.getGroupId());
        for (String name : tagNames) {
            WeworkTag t = new WeworkTag();
            t.setBizId(biz.getId());
            t.setCorpId(corpId);
            // Each tag points at its group by the generated group id, which is how tag names are
            // resolved per group.
            t.setGroupId(g.getGroupId());
            t.setTagId("et" + uid());
            t.setName(name);
            t.setIsDeleted(0);
            tagMapper.insertSelective(t);
            ids.add(t.getTagId());
        }
        return ids;
    }

    @Test
    void contactSelectionGetsTheNamesOfEverythingItChose() {
        Organization sales = new Organization();
        sales.setBizId(biz.getId());
        sales.setCorpId(corpId);
        sales.setNum("o" + uid());
        sales.setName("Sales");
        // Department id 7 is stored on the organization, but the request selects it by its
        // database id.
        sales.setWeworkDepartmentId(7);
        sales.setIsDeleted(0);
        organizationMapper.insertSelective(sales);
        MarketingPlan plan = plan("spring plan");
        WeworkChatRoom room = new WeworkChatRoom();
        room.setBizId(biz.getId());
        room.setCorpId(corpId);
        room.setWeworkRoomId("wr" + uid());
        room.setOwner(me.getWeworkUserId());
        room.setName("vip room");
        room.setIsDismiss(0);
        roomMapper.insertSelective(room);
        CustomerStage stage = stage("won");
        WeworkContact out = contact("left out");
        List<String> g = tagGroup("level", "gold", "silver");
        MultiSearchContactReq req = new MultiSearchContactReq();
        req.setSelectContactType(1);
        req.setWeworkUserNums(Lists.newArrayList(me.getNum()));
        // `-1L` matches no organization, and the assert below shows it is dropped, leaving only
        // `Sales`.
        req.setNodeIds(Lists.newArrayList(sales.getId(), -1L));
        req.setMarketingPlanNums(Lists.newArrayList(plan.getNum()));
        req.setRoomIds(Lists.newArrayList(room.getWeworkRoomId()));
        req.setStageIds(Sets.newHashSet(stage.getId()));
        req.setExcludeContactIds(Sets.newHashSet(out.getContactId()));
        // The second pair names a tag id that does not exist in the group. It still shows up with
        // the group name and a null tag name, giving `level/null`.
        req.setIncludeTags(Lists.newArrayList(new TagGroupPair(g.get(0), g.get(1)), new TagGroupPair(g.get(0), "gone")));
        // Excluded tags are resolved in the same way; here the silver tag.
        req.setExcludeTags(Lists.newArrayList(new TagGroupPair(g.get(0), g.get(2))));

        // The result is cast because the service returns the request type, filled as its `Ext`
        // subtype.
        MultiSearchContactReqExt ext = (MultiSearchContactReqExt) service.fillContact(biz.getId(), corpId, req);

        assertEquals(Lists.newArrayList("me"), ext.getWeworkUserInfos().stream().map(WeworkUserDto::getWeworkName).collect(Collectors.toList()));
        assertEquals(Lists.newArrayList("Sales"), ext.getOrgList().stream().map(o -> o.getName()).collect(Collectors.toList()));
        assertEquals("spring plan", ext.getPlanInfos().get(0).getName());
        assertEquals("vip room", ext.getRoomInfos().get(0).getName());
        assertEquals("won", ext.getStageList().get(0).getStageName());
        assertEquals("left out", ext.getExcludeContactInfos().get(0).getName());
        assertEquals(Lists.newArrayList("level/gold", "level/null"), ext.getIncludeTagInfos().stream()
                .map(t -> t.getGroupName() + "/" + t.getTagName()).collect(Collectors.toList()));
        TagGroupPairInfo silver = ext.getExcludeTagInfos().get(0);
        assertEquals("silver", silver.getTagName());
        // Plan numbers pass through unchanged next to their resolved infos.
        assertEquals(req.getMarketingPlanNums(), ext.getMarketingPlanNums());

        // An empty request yields empty lists for organizations, plans and excluded contacts, but
        // a null list of included tags.
        MultiSearchContactReqExt empty = (MultiSearchContactReqExt) service.fillContact(biz.getId(), corpId, new MultiSearchContactReq());
        assertTrue(empty.getOrgList().isEmpty() && empty.getPlanInfos().isEmpty() && empty.getExcludeContactInfos().isEmpty());
        assertNull(empty.getIncludeTagInfos());
    }

    @Test
    void chatroomAndQrcodeSelectionsGetTheirMembersRoomsPlanGroupsAndTagNames() {
        WeworkChatRoom room = new WeworkChatRoom();
        room.setBizId(biz.getId());
        room.setCorpId(corpId);
        room.setWeworkRoomId("wr" + uid());
        // The room has no owner or dismiss flag and is still found, because excluded rooms are
        // looked up by room id alone.
        room.setName("skipped room");
        roomMapper.insertSelective(room);
        MultiSearchChatroomReq rooms = new MultiSearchChatroomReq();
        rooms.setWeworkUserNumList(Lists.newArrayList(me.getNum(), other.getNum()));
        rooms.setNotSelect(Sets.newHashSet(room.getWeworkRoomId()));
        // `fillChatroom` takes only the corp id, with no business id, unlike the other two fill
        // methods.
        MultiSearchChatroomReqExt roomExt = (MultiSearchChatroomReqExt) service.fillChatroom(corpId, rooms);
        // The result is compared as a set, because the order of the members is not asserted.
        assertEquals(Sets.newHashSet("me", "other"), roomExt.getWeworkUserInfos().stream().map(WeworkUserDto::getWeworkName).collect(Collectors.toSet()));
        assertEquals("skipped room", roomExt.getNotSelectChatroomInfo().get(0).getName());

        MarketingPlan plan = plan("autumn plan");
        MarketingPlanGroup group = new MarketingPlanGroup();
        group.setBizId(biz.getId());
        group.setCorpId(corpId);
        group.setPlanId(plan.getId());
        group.setNum("mpg" + uid());
        group.setName("booth codes");
        group.setIsDeleted(0);
        planGroupMapper.insertSelective(group);
        List<String> g = tagGroup("source", "fair");
        WeworkTagParams fair = new WeworkTagParams();
        fair.setId(g.get(1));
        MultiSearchQrCodeReq qr = new MultiSearchQrCodeReq();
        // The QR code request selects the plan and its code groups by their `num` values.
        qr.setPlanId(plan.getNum());
        qr.setGroupIds(Lists.newArrayList(group.getNum()));
        qr.setStageIds(Sets.newHashSet(stage("lead").getId()));
        qr.setNotSelect(Sets.newHashSet(contact("no thanks").getContactId()));
        // The tag group params carry the group id, a null name and a tag object holding only its
        // id; the fill step writes the names into these same objects.
        qr.setIncludeTags(Lists.newArrayList(new TagGroupParams(g.get(0), null, Lists.newArrayList(fair))));

        MultiSearchQrCodeReqExt qrExt = (MultiSearchQrCodeReqExt) service.fillQrCode(biz.getId(), corpId, qr);

        assertEquals("autumn plan", qrExt.getPlanName());
        assertEquals("booth codes", qrExt.getGroupInfos().get(0).getName());
        assertEquals("lead", qrExt.getStageList().get(0).getStageName());
        assertEquals("no thanks", qrExt.getNotSelectContactInfos().get(0).getName());
        // The names are read back from the request itself, which shows that `fillQrCode` changes
        // the objects passed in.
        assertEquals("source", qr.getIncludeTags().get(0).getGroupName());
        assertEquals("fair", fair.getName());
        // A plan number that matches no plan gives a null plan name and no exception.
        qr.setPlanId("none" + uid());
        assertNull(((MultiSearchQrCodeReqExt) service.fillQrCode(biz.getId(), corpId, qr)).getPlanName());
    }
}
