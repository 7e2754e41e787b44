/*
 * Integration tests, run in a full Spring Boot context, for the service that chooses group-send
 * receivers. Each test seeds data through mappers or raw SQL: customers, tags, chat rooms with
 * owner relations, or a marketing plan with contact logs. It then calls one of the search methods.
 * A search returns a request id; later calls that carry the id page and filter the stored result,
 * and an unknown id is refused. The last test checks how a task's send pairs are built, as
 * "member##receiver" strings, either from a stored selection or from member numbers in its params
 * JSON.
 */
package com.syrizo.scrm.groupsend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.SelectedChatroom2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.groupsend.dto.request.AddOrModReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchChatroomReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchQrCodeReq;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchChatroomRespDto;
import com.syrizo.scrm.groupsend.dto.response.MultiSearchContactResp;
import com.syrizo.scrm.groupsend.service.MultiSelectService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Choosing the receivers of a group send: the operator's customers (all, or by tags and gender), chat rooms the
 * members own, and customers a marketing plan's codes brought; each result is stored under a request id and paged.
 */
@SpringBootTest(classes = Main.class)
class MultiSelectServiceImplTest extends ContactTestSupport {
    @Autowired MultiSelectService service;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkChatRoomRelationMapper roomRelationMapper;
    @Autowired MarketingPlanMapper planMapper;
    @Autowired WeworkContactLogMapper contactLogMapper;
    @Autowired JdbcTemplate jdbc;

    /**
     * Every member this class gets from the support class is first passed to active with 1 before
     * the tests use it.
     */
    @Override
    protected WeworkUser member(String name) {
        return active(super.member(name), 1);
    }

    /**
     * Saves the given gender on a new contact and relates the contact to me, so every customer
     * made here belongs to the same member.
     */
    WeworkContact customer(String name, int gender) {
        WeworkContact c = contact(name);
        c.setGender(gender);
        weworkContactMapper.updateByPrimaryKeySelective(c);
        relate(me, c, new Date());
        return c;
    }

    /**
     * Each request uses this test's corp and business and runs as the support class's user; only
     * the select type varies.
     */
    MultiSearchContactReq contactReq(int selectContactType) {
        MultiSearchContactReq r = new MultiSearchContactReq();
        r.setSelectContactType(selectContactType);
        r.setCorpId(corpId);
        r.setBizId(biz.getId());
        r.setOperatorId(user.getId());
        return r;
    }

    /**
     * The service writes the total back into this object's count, which the first test reads.
     */
    static PageDto page(int pageNum, int size) {
        PageDto p = new PageDto();
        p.setPageNum(pageNum);
        p.setPageSize(size);
        return p;
    }

    /**
     * Keeps the result order, so list comparisons also check ordering.
     */
    static List<String> ids(MultiSearchContactResp r) {
        return r.getList().stream().map(SelectedContact2WeworkUserDto::getContactId).collect(Collectors.toList());
    }

    static TagGroupPair tag(String tagId) {
        return new TagGroupPair("g", tagId);
    }

    @Test
    void allCustomersOfTheOperatorsMemberAreStoredThenPagedAndFilteredByRequestIdAndQuota() {
        WeworkContact a = customer("ann", 1);
        WeworkContact b = customer("bob", 1);
        WeworkContact c = customer("cid", 1);
        // Dan is related only to other. The expected count of 3, all sent by me, shows that
        // other's customers are left out.
        relate(other, contact("dan"), new Date());
        // Four raw send-result rows with status 1 are inserted for c only. Later, c is expected to
        // be the only row with isQuotaUsed false; quota type 1 is expected to keep a and b, and
        // type 2 to keep c alone.
        for (int i = 0; i < 4; i++) {
            jdbc.update("insert into wework_group_msg_result (corp_id, wework_user_id, msg_id, contact_id, status, send_time) values (?, ?, ?, ?, 1, now())",
                    corpId, me.getWeworkUserId(), "m" + i + uid(), c.getContactId());
        }
        // Results are expected in contact id order, so the expected ids are sorted the same way.
        // Page 1 of size 2 then gives the first two, e.g. [a1, b2, c3] gives [a1, b2].
        List<String> sorted = Arrays.asList(a.getContactId(), b.getContactId(), c.getContactId());
        sorted.sort(String::compareTo);

        MultiSearchContactReq req = contactReq(0);
        req.setPageDto(page(1, 2));
        MultiSearchContactResp first = service.multiSearchContact(req, false);
        assertEquals(sorted.subList(0, 2), ids(first));
        // The total of 3 is written back into the request's page, not just the size-2 page.
        assertEquals(3, req.getPageDto().getCount());
        assertTrue(first.getList().stream().allMatch(x -> me.getNum().equals(x.getWeworkNum())));

        // Reusing the request id reads the stored result. Excluding a leaves b and c in sorted
        // order.
        req.setRequestId(first.getRequestId());
        req.setPageDto(page(1, 10));
        req.setExcludeContactIds(Sets.newHashSet(a.getContactId()));
        List<SelectedContact2WeworkUserDto> rest = service.multiSearchContact(req, false).getList();
        assertEquals(sorted.stream().filter(x -> !x.equals(a.getContactId())).collect(Collectors.toList()), rest.stream().map(SelectedContact2WeworkUserDto::getContactId).collect(Collectors.toList()));
        assertEquals(Sets.newHashSet(c.getContactId()), rest.stream().filter(x -> !x.isQuotaUsed()).map(SelectedContact2WeworkUserDto::getContactId).collect(Collectors.toSet()));
        req.setExcludeContactIds(null);
        // With the exclusion cleared, query "bob" narrows the stored result to b.
        req.setQuery("bob");
        assertEquals(Lists.newArrayList(b.getContactId()), ids(service.multiSearchContact(req, false)));

        // A request with no request id runs a new search, here with quota filtering.
        MultiSearchContactReq fresh = contactReq(0);
        fresh.setQuotaType(1);
        assertEquals(Sets.newHashSet(a.getContactId(), b.getContactId()), Sets.newHashSet(ids(service.multiSearchContact(fresh, true))));
        fresh.setQuotaType(2);
        assertEquals(Lists.newArrayList(c.getContactId()), ids(service.multiSearchContact(fresh, true)));
        // A request id that was never issued is refused.
        req.setRequestId("nope" + uid());
        assertEquals("requestId参数非法", assertThrows(IllegalArgumentException.class, () -> service.multiSearchContact(req, false)).getMessage());
    }

    @Test
    void conditionSearchKeepsCustomersWithAnyOrAllIncludedTagsAndGenderLessExcludedOnes() {
        WeworkContact a = customer("a", 1);
        WeworkContact b = customer("b", 1);
        WeworkContact c = customer("c", 1);
        WeworkContact f = customer("f", 2);
        String t1 = "t1" + uid();
        String t2 = "t2" + uid();
        // a has t1 and t2, b has only t1, and c has no tag; f is the only customer of gender 2.
        dbTag(me, a, t1);
        dbTag(me, a, t2);
        dbTag(me, b, t1);
        MultiSearchContactReq req = contactReq(1);
        req.setSex(1);
        // Condition 0 is expected to keep customers with any included tag (a and b); condition 1
        // keeps only those with all of them (a).
        req.setTagCondition(0);
        req.setIncludeTags(Lists.newArrayList(tag(t1), tag(t2)));
        assertEquals(Sets.newHashSet(a.getContactId(), b.getContactId()), Sets.newHashSet(ids(service.multiSearchContact(req, true))));
        req.setTagCondition(1);
        assertEquals(Lists.newArrayList(a.getContactId()), ids(service.multiSearchContact(req, true)));
        // Condition 2 with no included tags is expected to return c, the only untagged customer of
        // gender 1.
        req.setTagCondition(2);
        req.setIncludeTags(null);
        assertEquals(Lists.newArrayList(c.getContactId()), ids(service.multiSearchContact(req, true)));
        // With no tag condition, gender 2 alone selects f.
        req.setSex(2);
        req.setTagCondition(null);
        assertEquals(Lists.newArrayList(f.getContactId()), ids(service.multiSearchContact(req, true)));

        // Including t1 gives a and b. Excluding t2 with exclude filter type 0 removes a, which has
        // both tags, and leaves b.
        req.setSex(1);
        req.setTagCondition(0);
        req.setIncludeTags(Lists.newArrayList(tag(t1)));
        req.setExcludeTags(Lists.newArrayList(tag(t2)));
        req.setExcludeFilterType(0);
        assertEquals(Lists.newArrayList(b.getContactId()), ids(service.multiSearchContact(req, true)));

        // Condition 0 with no included tags is refused. Once the condition is cleared, leads type
        // 9 is refused too.
        req.setIncludeTags(null);
        assertEquals("包含的标签不能为空", assertThrows(IllegalArgumentException.class, () -> service.multiSearchContact(req, true)).getMessage());
        req.setTagCondition(null);
        req.setLeadsTypes(Lists.newArrayList(9));
        assertEquals("库类型不正确", assertThrows(IllegalArgumentException.class, () -> service.multiSearchContact(req, true)).getMessage());
    }

    /**
     * Creates a live room owned by the given member, plus a relation row that lists that member as
     * the room's owner (type 1, owner flag 1, not deleted).
     */
    WeworkChatRoom room(String name, WeworkUser owner) {
        WeworkChatRoom r = new WeworkChatRoom();
        r.setBizId(biz.getId());
        r.setCorpId(corpId);
        r.setNum("cr" + uid());
        r.setWeworkRoomId("wr" + uid());
        r.setOwner(owner.getWeworkUserId());
        r.setName(name);
        r.setIsDismiss(0);
        r.setBuildRoomTime(new Date());
        roomMapper.insertSelective(r);
        WeworkChatRoomRelation m = new WeworkChatRoomRelation();
        m.setBizId(biz.getId());
        m.setCorpId(corpId);
        m.setNum("crr" + uid());
        m.setWeworkRoomId(r.getWeworkRoomId());
        m.setMemberId(owner.getWeworkUserId());
        m.setType(1);
        m.setIsOwner(1);
        m.setIsAdmin(0);
        m.setIsDeleted(0);
        roomRelationMapper.insertSelective(m);
        return r;
    }

    /**
     * Collected as a set, because room order is not checked.
     */
    static Set<String> roomIds(MultiSearchChatroomRespDto r) {
        return r.getList().stream().map(SelectedChatroom2WeworkUserDto::getChatroomId).collect(Collectors.toSet());
    }

    @Test
    void chatroomSearchFindsRoomsTheChosenMembersOwnByNameLessTheOnesLeftOut() {
        WeworkChatRoom alpha = room("alpha club", me);
        WeworkChatRoom beta = room("beta club", me);
        // Gamma is owned by other, who is not in the member list, so it is expected to be absent.
        room("gamma club", other);
        MultiSearchChatroomReq req = new MultiSearchChatroomReq();
        req.setOperatorId(user.getId());
        req.setWeworkUserNumList(Lists.newArrayList(me.getNum()));

        MultiSearchChatroomRespDto all = service.multiSearchChatroom(req, true);
        assertEquals(Sets.newHashSet(alpha.getWeworkRoomId(), beta.getWeworkRoomId()), roomIds(all));
        // Each row is expected to carry me's number and the member name "me".
        assertTrue(all.getList().stream().allMatch(x -> me.getNum().equals(x.getWeworkNum()) && "me".equals(x.getWeworkName())));

        // With the request id, result query "alp" narrows the stored rooms to alpha. A not-select
        // set containing alpha leaves beta.
        req.setRequestId(all.getRequestId());
        req.setChatroomResultQuery("alp");
        assertEquals(Sets.newHashSet(alpha.getWeworkRoomId()), roomIds(service.multiSearchChatroom(req, false)));
        req.setChatroomResultQuery(null);
        req.setNotSelect(Sets.newHashSet(alpha.getWeworkRoomId()));
        assertEquals(Sets.newHashSet(beta.getWeworkRoomId()), roomIds(service.multiSearchChatroom(req, false)));
        // Without a request id, the room-name filter "bet" applies to a fresh search and finds
        // beta.
        req.setRequestId(null);
        req.setNotSelect(null);
        req.setRoomNameContains(Lists.newArrayList("bet"));
        assertEquals(Sets.newHashSet(beta.getWeworkRoomId()), roomIds(service.multiSearchChatroom(req, false)));
        // Select type 2 with this request is refused.
        req.setSelectType(2);
        assertThrows(IllegalArgumentException.class, () -> service.multiSearchChatroom(req, false));
    }

    @Test
    void qrcodeSearchFindsCustomersAPlanBroughtWhoAreStillFriendsAndTagged() {
        MarketingPlan plan = new MarketingPlan();
        plan.setBizId(biz.getId());
        plan.setCorpId(corpId);
        plan.setNum("mp" + uid());
        plan.setName("plan");
        plan.setType(1);
        plan.setStatus(1);
        plan.setIsDeleted(0);
        planMapper.insertSelective(plan);
        WeworkContact a = customer("a", 1);
        WeworkContact b = customer("b", 1);
        // Gone's relation to me is marked deleted, so gone is expected to be left out even though
        // the plan brought it.
        WeworkContact gone = contact("gone");
        WeworkContactRelation r = relate(me, gone, new Date());
        r.setIsDeleted(1);
        relationMapper.updateByPrimaryKeySelective(r);
        // Each of a, b and gone gets a contact log from me that carries the plan's id; the search
        // reaches customers through these logs.
        for (WeworkContact c : new WeworkContact[] {a, b, gone}) {
            WeworkContactLog l = new WeworkContactLog();
            l.setBizId(biz.getId());
            l.setCorpId(corpId);
            l.setWeworkUserNum(me.getNum());
            l.setContactId(c.getContactId());
            l.setPlanId(plan.getId());
            l.setAddTime(new Date());
            l.setIsDeleted(0);
            contactLogMapper.insertSelective(l);
        }
        String t1 = "t1" + uid();
        dbTag(me, a, t1);
        MultiSearchQrCodeReq req = new MultiSearchQrCodeReq();
        req.setOperatorId(user.getId());
        // The request names the plan by its num, while the logs store its id.
        req.setPlanId(plan.getNum());

        MultiSearchContactResp all = service.multiSearchQrcode(req, true);
        assertEquals(Sets.newHashSet(a.getContactId(), b.getContactId()), Sets.newHashSet(ids(all)));
        // Filter type 2 is expected to keep only b, the untagged one. Filter type 0 with t1
        // included keeps only a.
        req.setFilterType(2);
        assertEquals(Lists.newArrayList(b.getContactId()), ids(service.multiSearchQrcode(req, true)));
        req.setFilterType(0);
        WeworkTagParams t = new WeworkTagParams();
        t.setId(t1);
        req.setIncludeTags(Lists.newArrayList(new TagGroupParams("g", "g", Lists.newArrayList(t))));
        assertEquals(Lists.newArrayList(a.getContactId()), ids(service.multiSearchQrcode(req, true)));
        req.setFilterType(null);
        req.setIncludeTags(null);
        // With the other filters cleared, the not-select set removes a.
        req.setNotSelect(Sets.newHashSet(a.getContactId()));
        assertEquals(Lists.newArrayList(b.getContactId()), ids(service.multiSearchQrcode(req, true)));
        // A range whose begin is a day later than its end is refused.
        req.setAddTimeBegin(DateUtils.addDays(new Date(), -1));
        req.setAddTimeEnd(DateUtils.addDays(new Date(), -2));
        assertThrows(IllegalArgumentException.class, () -> service.multiSearchQrcode(req, true));
    }

    @Test
    void sendPairsComeFromTheStoredSelectionOrFromEachMemberForRoomSends() {
        WeworkContact a = customer("a", 1);
        MessageGroupSendTask stored = new MessageGroupSendTask();
        // The task points at a fresh contact search through its query request id. Its pair joins
        // sender number and contact id with "##".
        stored.setQueryRequestId(service.multiSearchContact(contactReq(0), true).getRequestId());
        assertEquals(Sets.newHashSet(me.getNum() + "##" + a.getContactId()), service.queryMultiSelectSendPair(stored));

        // For query type 2 with task type 1, pairs come from the member numbers in the params
        // JSON. Each member is paired with the placeholder "emptyReceiverId", which gives one pair
        // per member.
        AddOrModReq params = new AddOrModReq();
        params.setQueryType(2);
        params.setWeworkUserNums(Sets.newHashSet(me.getNum(), other.getNum()));
        MessageGroupSendTask rooms = new MessageGroupSendTask();
        rooms.setQueryType(2);
        rooms.setTaskType(1);
        rooms.setParamsJson(JSON.toJSONString(params));
        assertEquals(Sets.newHashSet(me.getNum() + "##emptyReceiverId", other.getNum() + "##emptyReceiverId"), service.queryMultiSelectSendPair(rooms));
    }
}
