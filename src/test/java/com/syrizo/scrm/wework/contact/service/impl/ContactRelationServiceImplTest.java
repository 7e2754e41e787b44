/*
 * Integration tests of the contact relation service against a running application and database:
 * each test builds its own relations, mobiles, tags, logs and records through the mappers and the
 * inherited helpers, calls one service method, and checks the result field by field. The
 * assertions treat relations of `me` as reachable and those of `other` as out of reach. `names` is
 * the shared path for list filters: it runs `list` with one filter set and returns the nicknames
 * in result order, so each filter check is a one-line comparison of names.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.resp.BatchPhoneDto;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkPair;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.wework.contact.dto.ContactCallRecordRespDto;
import com.syrizo.scrm.wework.contact.dto.ContactPhoneIdParam;
import com.syrizo.scrm.wework.contact.dto.ContactQueryDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationDetailDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationDetailParams;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListParams;
import com.syrizo.scrm.wework.contact.dto.PreviewDto;
import com.syrizo.scrm.wework.contact.service.ContactRelationService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ContactRelationServiceImpl lists, details and counts the managed members' customer relations with what is known of them. */
@SpringBootTest(classes = Main.class)
class ContactRelationServiceImplTest extends ContactTestSupport {
    /**
     * Mappers used to seed the tables that the list and detail joins read: contact logs, contact
     * stages, stage definitions, channels, plans, follow records and call records.
     */
    @Autowired ContactRelationService contactRelationService;
    @Autowired WeworkContactLogMapper contactLogMapper;
    @Autowired WeworkContactStageMapper contactStageMapper;
    @Autowired CustomerStageMapper customerStageMapper;
    @Autowired ChannelMapper channelMapper;
    @Autowired MarketingPlanMapper marketingPlanMapper;
    @Autowired FollowRecordMapper followRecordMapper;
    @Autowired CallRecordMapper callRecordMapper;

    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000; used to date relations and logs in
     * the past so time filters and ordering can tell them apart.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * Inserts a contact log row for member `u` and contact `c` at `addTime` and returns it with
     * its generated id, so callers can attach a channel or plan to it afterwards; `countList`
     * counts these rows by their add time.
     */
    WeworkContactLog log(WeworkUser u, WeworkContact c, Date addTime) {
        WeworkContactLog l = new WeworkContactLog();
        l.setBizId(biz.getId());
        l.setCorpId(corpId);
        l.setWeworkUserNum(u.getNum());
        l.setContactId(c.getContactId());
        l.setAddTime(addTime);
        contactLogMapper.insertSelective(l);
        return l;
    }

    /**
     * Creates a customer stage definition whose value is always "60", which the list test later
     * expects back as the stage value.
     */
    CustomerStage stage(String name, int type) {
        CustomerStage s = new CustomerStage();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setStageName(name);
        s.setStageValue("60");
        s.setType(type);
        s.setIsDeleted(0);
        customerStageMapper.insertSelective(s);
        return s;
    }

    /**
     * A fresh `PageDto` is set before the filter runs, so every query starts from default paging;
     * only the filter the caller sets differs between calls.
     */
    List<String> names(Consumer<ContactRelationListParams> filter) {
        ContactRelationListParams p = new ContactRelationListParams();
        p.setPageDto(new PageDto());
        filter.accept(p);
        List<ContactRelationListDto> list = contactRelationService.list(p);
        return list.stream().map(ContactRelationListDto::getNickname).collect(Collectors.toList());
    }

    @Test
    void listShowsTheRelationsWithWhatIsKnownOfThem() {
        List<String> t = tags("Level", "gold");
        WeworkContact c = contact("Li Lei");
        WeworkContact d = contact("Han Meimei");
        // Li Lei's relation is dated one day back and Han Meimei's is now, which fixes the default
        // newest-first order and lets the add-time filter below split them.
        WeworkContactRelation rc = relate(me, c, new Date(System.currentTimeMillis() - DAY));
        rc.setRemark("Mr Li");
        relationMapper.updateByPrimaryKeySelective(rc);
        relate(me, d, new Date());
        // A relation of `other` with a third contact; the count of 2 below shows it is left out of
        // the listing.
        relate(other, contact("Li Ming"), new Date());
        dbTag(me, c, t.get(0));
        // Two remark mobiles with flags 0 and 1; only the flag-0 number is shown and can be
        // searched, while the flag-1 number is neither listed nor found.
        remarkMobile(me, c, "13500000001", 0);
        remarkMobile(me, c, "13500000009", 1);
        // A mobile linked to the customer record itself, as distinct from the member's remark
        // mobiles; it feeds `customerMobiles` and the customer-mobile filter.
        store.linkMobile(biz.getId(), "13500000002", c.getCustomerNum());
        Channel ch = new Channel();
        ch.setNum("ch" + uid());
        ch.setBizId(biz.getId());
        ch.setName("Spring fair");
        ch.setIsDeleted(0);
        channelMapper.insertSelective(ch);
        MarketingPlan plan = new MarketingPlan();
        plan.setCorpId(corpId);
        plan.setName("Fair code");
        plan.setType(1);
        marketingPlanMapper.insertSelective(plan);
        // The log reuses the relation's add time and then gets the channel and plan ids, which is
        // where the listed channel name and plan name come from.
        WeworkContactLog l = log(me, c, rc.getAddTime());
        l.setChannelId(ch.getId());
        l.setPlanId(plan.getId());
        contactLogMapper.updateByPrimaryKeySelective(l);
        CustomerStage s = stage("Intent", 1);
        WeworkContactStage cs = new WeworkContactStage();
        cs.setCorpId(corpId);
        cs.setWeworkUserNum(me.getNum());
        cs.setContactId(c.getContactId());
        cs.setStageId(s.getId());
        cs.setStatus(1);
        cs.setIsDeleted(0);
        contactStageMapper.insertSelective(cs);
        FollowRecord f = new FollowRecord();
        f.setCorpId(corpId);
        f.setWeworkUserNum(me.getNum());
        f.setWeworkContactId(c.getContactId());
        // The follow remark is read out of the JSON in `params`, under `followInfo.remark`, and
        // appears as the first follow record's remark.
        f.setType(3);
        f.setParams("{\"followInfo\":{\"remark\":\"called back\"}}");
        f.setCreateTime(new Date());
        followRecordMapper.insertSelective(f);

        ContactRelationListParams p = new ContactRelationListParams();
        p.setPageDto(new PageDto());
        List<ContactRelationListDto> list = contactRelationService.list(p);
        // The list call also writes the total into the page object it was given, so the count is
        // read back from `p` after the call.
        assertEquals(2, p.getPageDto().getCount().intValue());
        assertEquals(Arrays.asList("Han Meimei", "Li Lei"), list.stream().map(ContactRelationListDto::getNickname).collect(Collectors.toList()));
        ContactRelationListDto x = list.get(1);
        assertEquals(rc.getNum(), x.getId());
        assertEquals(me.getNum(), x.getWeworkUserId());
        assertEquals("me", x.getWeworkUserNickname());
        assertEquals("Mr Li", x.getRemarkName());
        assertEquals(c.getCustomerNum(), x.getCustomerNum());
        assertEquals(Collections.singletonList("13500000001"), x.getRemarkMobiles());
        assertEquals(Collections.singletonList("13500000002"), x.getCustomerMobiles());
        assertEquals(Collections.singletonList("gold"), x.getWeworkTags().stream().map(WeworkTagDto::getName).collect(Collectors.toList()));
        assertEquals("Spring fair", x.getChannelName());
        assertEquals("Fair code", x.getPlanName());
        assertEquals("Intent", x.getStageName());
        assertEquals("60", x.getStageValue());
        assertEquals("called back", x.getFollowRecords().get(0).getRemark());
        // Compared in whole seconds, so a millisecond difference between the stored time and the
        // in-memory `Date` does not fail the check.
        assertEquals(f.getCreateTime().getTime() / 1000, x.getLastFollowTime().getTime() / 1000);

        // Filters: tag, stage, channel, remark mobile, customer mobile, order, one member.
        assertEquals(Collections.singletonList("Li Lei"), names(q -> q.setWeworkTagIds(Collections.singletonList(t.get(0)))));
        assertEquals(Collections.singletonList("Li Lei"), names(q -> q.setStageId(s.getId())));
        assertEquals(Collections.singletonList("Li Lei"), names(q -> q.setChannelId(ch.getNum())));
        // The search value lacks the leading digit, so this shows the remark-mobile filter matches
        // part of a number, not only the whole number.
        assertEquals(Collections.singletonList("Li Lei"), names(q -> q.setMobile("3500000001")));
        assertEquals(Collections.emptyList(), names(q -> q.setMobile("13500000009")));
        assertEquals(Collections.singletonList("Li Lei"), names(q -> q.setCustomerMobile("13500000002")));
        assertEquals(Collections.emptyList(), names(q -> q.setCustomerMobile("13500000003")));
        assertEquals(Collections.singletonList("Li Lei"), names(q -> q.setFollowTime(new Date())));
        // The start bound is half a day ago: Han Meimei, added now, passes, and Li Lei, added a
        // full day ago, is excluded.
        assertEquals(Collections.singletonList("Han Meimei"), names(q -> q.setAddTimeStart(new Date(System.currentTimeMillis() - DAY / 2))));
        // "ascend" reverses the default order, putting the older relation first.
        assertEquals(Arrays.asList("Li Lei", "Han Meimei"), names(q -> q.setSortOrder("ascend")));
        assertEquals(Arrays.asList("Han Meimei", "Li Lei"), names(q -> q.setWeworkUserId(me.getNum())));
        // Another member's customers stay out of reach, even when asked for.
        assertEquals(Collections.emptyList(), names(q -> q.setWeworkUserId(other.getNum())));
    }

    @Test
    void detailOfAMembersCustomerAndOfOneWhoLeft() {
        WeworkContact c = contact("Wei Hua");
        WeworkContactRelation r = relate(me, c, new Date());
        r.setRemark("Mr Wei");
        r.setDescription("met at the fair");
        relationMapper.updateByPrimaryKeySelective(r);
        remarkMobile(me, c, "13500000011", 0);
        // The second remark mobile is flagged 1 and is hidden from the detail while the member is
        // active.
        remarkMobile(me, c, "13500000012", 1);
        ContactRelationDetailParams p = new ContactRelationDetailParams();
        p.setContactId(c.getContactId());
        p.setWeworkUserId(me.getNum());
        ContactRelationDetailDto d = contactRelationService.detail(p);
        assertEquals(r.getNum(), d.getId());
        assertEquals("Wei Hua", d.getNickname());
        assertEquals("Mr Wei", d.getRemarkName());
        assertEquals("met at the fair", d.getDesc());
        assertEquals(Collections.singletonList("13500000011"), d.getRemarkMobiles());
        assertEquals(Collections.singletonList(me.getNum()), d.getWeworkUsers().stream().map(u -> u.getWeworkUserId()).collect(Collectors.toList()));

        // A member who left keeps showing the relation with every remark mobile it had.
        me.setIsDeleted(1);
        weworkUserMapper.updateByPrimaryKeySelective(me);
        assertEquals(new HashSet<>(Arrays.asList("13500000011", "13500000012")), new HashSet<>(contactRelationService.detail(p).getRemarkMobiles()));
        // An unknown member id is rejected with a business error, while a null member with an
        // unknown contact returns null instead of throwing.
        p.setWeworkUserId("wu-unknown-" + uid());
        assertThrows(BusinessException.class, () -> contactRelationService.detail(p));
        p.setWeworkUserId(null);
        p.setContactId("wm-unknown-" + uid());
        assertNull(contactRelationService.detail(p));
    }

    @Test
    void countListAddsUpTheManagedMembersNewCustomersOfThePeriod() {
        WeworkContact c = contact("Sun Li");
        // Sun Li is logged for `me` today, Qian Yu three days ago and Sun Li again for `other`
        // today; TODAY therefore counts 1, LAST_7_DAYS counts 2, and `other`'s log is never
        // counted.
        log(me, c, new Date());
        log(me, contact("Qian Yu"), new Date(System.currentTimeMillis() - 3 * DAY));
        log(other, c, new Date());
        PreviewDto p = new PreviewDto();
        p.setTimeType(PreviewDto.TimeType.TODAY.getType());
        assertEquals(1L, contactRelationService.countList(p).getTotalCount().longValue());
        p.setTimeType(PreviewDto.TimeType.LAST_7_DAYS.getType());
        assertEquals(2L, contactRelationService.countList(p).getTotalCount().longValue());
        // A time type outside the known values makes `countList` throw `IllegalArgumentException`.
        p.setTimeType(9);
        assertThrows(IllegalArgumentException.class, () -> contactRelationService.countList(p));
    }

    @Test
    void phonesOfTheChosenRelationsAreCachedUnderABatch() {
        WeworkContact c = contact("Zhou Jie");
        WeworkContact d = contact("Gao Fei");
        WeworkContactRelation rc = relate(me, c, new Date());
        relate(me, d, new Date());
        rc.setRemark("Mr Zhou");
        relationMapper.updateByPrimaryKeySelective(rc);
        remarkMobile(me, c, "13500000021", 0);
        remarkMobile(me, d, "13500000022", 0);
        ContactPhoneIdParam p = new ContactPhoneIdParam();
        // With select-all off, only the relation numbers in `ids` are taken; the batch id returned
        // is then passed back to fetch the cached phones.
        p.setIsSelectAll(0);
        p.setIds(Collections.singletonList(rc.getNum()));
        BatchPhoneDto batch = contactRelationService.contactPhoneBatchId(p);
        p.setBatchId(batch.getBatchId());
        List<CustomerDto> customers = contactRelationService.phoneByBatchId(p);
        assertEquals(1, customers.size());
        // Each entry carries the relation's flag-0 remark mobile as the phone and the remark name
        // as the name.
        assertEquals("13500000021", customers.get(0).getPhone());
        assertEquals("Mr Zhou", customers.get(0).getName());
        p.setIsSelectAll(1);
        p.setBatchId(contactRelationService.contactPhoneBatchId(p).getBatchId());
        // With select-all on, both relations are taken; Gao Fei has no remark, so the contact's
        // nickname is used as the name.
        assertEquals(new HashSet<>(Arrays.asList("Mr Zhou", "Gao Fei")),
                contactRelationService.phoneByBatchId(p).stream().map(CustomerDto::getName).collect(Collectors.toSet()));
        // By the customers' own mobiles instead of the remark mobiles.
        store.linkMobile(biz.getId(), "13500000023", d.getCustomerNum());
        p.setBatchId(contactRelationService.customerPhoneBatchId(p).getBatchId());
        List<CustomerDto> byCustomer = contactRelationService.phoneByBatchId(p);
        assertEquals(1, byCustomer.size());
        assertEquals("13500000023", byCustomer.get(0).getPhone());
    }

    @Test
    void callListShowsTheCallsOfTheCustomersMobiles() {
        WeworkContact c = contact("Zhao Lei");
        store.linkMobile(biz.getId(), "13500000031", c.getCustomerNum());
        // Two calls are made from the customer's linked mobile and one from an unlinked number;
        // only the two linked calls are listed and counted.
        for (String phone : new String[] {"13500000031", "13500000031", "13500000032"}) {
            CallRecord r = new CallRecord();
            r.setBizId(biz.getId());
            r.setCustomerPhone(phone);
            r.setIsOpenapi(0);
            r.setCreateTime(new Date());
            callRecordMapper.insertSelective(r);
        }
        ContactRelationListParams p = new ContactRelationListParams();
        p.setContactId(c.getContactId());
        p.setPageDto(new PageDto());
        List<ContactCallRecordRespDto> calls = contactRelationService.callList(p);
        assertEquals(2, calls.size());
        assertEquals(2, p.getPageDto().getCount().intValue());
        assertEquals("13500000031", calls.get(0).getCustomerPhone());
        // With the business setting `mobileEncrypt` at "1", the listed phone keeps the first three
        // and last four digits and masks the middle four.
        Setting s = new Setting();
        s.setBizId(biz.getId());
        s.setParamName("mobileEncrypt");
        s.setParamValue("1");
        settingMapper.insertSelective(s);
        assertEquals("135****0031", contactRelationService.callList(p).get(0).getCustomerPhone());
        // A contact with no linked mobile yields an empty list.
        p.setContactId(contact("No Phone").getContactId());
        assertTrue(contactRelationService.callList(p).isEmpty());
    }

    @Test
    void relationLookups() {
        WeworkContact c = contact("Lin Tao");
        WeworkContact d = contact("Ma Rui");
        relate(me, c, new Date());
        // The relation of `other` is marked deleted, so it reads as no relation and `queryRemain`
        // drops its pair.
        WeworkContactRelation ended = relate(other, d, new Date());
        ended.setIsDeleted(1);
        relationMapper.updateByPrimaryKeySelective(ended);
        assertTrue(contactRelationService.isExternalUserRelation(corpId, me.getWeworkUserId(), c.getContactId()));
        assertTrue(!contactRelationService.isExternalUserRelation(corpId, other.getWeworkUserId(), d.getContactId()));
        ContactWeworkPair live = new ContactWeworkPair(me.getWeworkUserId(), c.getContactId());
        // With third argument 0, only the pair whose relation is live is returned.
        assertEquals(Collections.singletonList(live), contactRelationService.queryRemain(corpId,
                new HashSet<>(Arrays.asList(live, new ContactWeworkPair(other.getWeworkUserId(), d.getContactId()))), 0));
        // With third argument 1, the same live pair is not returned, so the flag changes which
        // pairs count as remaining.
        assertEquals(Collections.emptyList(), contactRelationService.queryRemain(corpId, Collections.singleton(live), 1));
        ContactQueryDto q = new ContactQueryDto();
        q.setCorpId(corpId);
        q.setWeworkUserId(me.getWeworkUserId());
        q.setQuery("Lin");
        assertEquals("Lin Tao", contactRelationService.queryContactInfo(q).get(0).getOriginName());
        q.setWeworkUserId(null);
        // `queryContactInfo` needs a member id: without one it throws `IllegalArgumentException`.
        assertThrows(IllegalArgumentException.class, () -> contactRelationService.queryContactInfo(q));
    }
}
