/*
 * Integration tests that push SCRM data to the customer centre and the CRM. Helpers create
 * businesses with a CRM or non-CRM package, random ids and random mobiles. The tests call the push
 * methods directly and read results back from the customer-number, customer-detail and CRM leads
 * services and from the requests recorded in the store. Results are checked right after each push
 * without waiting, so these pushes finish within the call. The last test builds follow-record
 * content from params alone, with no database rows.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.SetBindingReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CustomerCenterStore;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.entity.CustomerStageReason;
import com.syrizo.scrm.dal.system.entity.Package;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageReasonMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** CustomerCenterServiceImpl gives SCRM's contacts customer numbers and pushes their data to the customer centre and the CRM. */
@SpringBootTest(classes = Main.class)
public class CustomerCenterServiceImplTest {
    @Autowired CustomerCenterService customerCenterService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired PackageMapper packageMapper;
    @Autowired WeworkContactMapper weworkContactMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired CustomerStageMapper customerStageMapper;
    @Autowired CustomerStageReasonMapper stageReasonMapper;
    @Autowired CcCustomerNumService ccCustomerNumService;
    @Autowired CcCustomerDetailService ccCustomerDetailService;
    @Autowired CrmLeadsService crmLeadsService;
    @Autowired CustomerCenterStore store;

    /**
     * Gives 16 hex characters from a random UUID with its dashes removed. It is public so other
     * test classes can build contact ids, user numbers and corp ids from it.
     */
    public static String uid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** A business; with crm, one of its packages belongs to the CRM system (2). */
    static BusinessCustomer biz(BusinessCustomerMapper bizMapper, PackageMapper packageMapper, boolean crm) {
        // The package is inserted first so its generated id can be stored as the business's pkgIds
        // string, for example "42". System 1 is used for a non-CRM business.
        Package p = new Package();
        p.setSystemId(crm ? 2L : 1L);
        packageMapper.insertSelective(p);
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId("wwcc" + uid());
        b.setPkgIds(p.getId().toString());
        b.setIsDeleted(0);
        bizMapper.insertSelective(b);
        return b;
    }

    /**
     * Same range as the phone helper in CachePhoneServiceImplTest but with a "137" prefix, giving
     * 13710000000..13799999998.
     */
    public static String mobile() {
        return "137" + (10_000_000 + ThreadLocalRandom.current().nextInt(89_999_999));
    }

    @Test
    void contactGetsCustomerNumberAndDetails() {
        BusinessCustomer b = biz(businessCustomerMapper, packageMapper, false);
        WeworkContact c = new WeworkContact();
        c.setBizId(b.getId());
        c.setCorpId(b.getCorpId());
        c.setContactId("wm" + uid());
        c.setName("Li Lei");
        c.setGender(1);
        weworkContactMapper.insertSelective(c);

        // The push writes the customer number back onto the contact row, which is why the row is
        // read again from the database.
        customerCenterService.pushContactCustomer(c);
        String num = weworkContactMapper.selectByPrimaryKey(c.getId()).getCustomerNum();
        assertEquals(ccCustomerNumService.getCustomerNumByWeworkContactId(b.getId(), c.getContactId(), null), num);
        assertEquals("Li Lei", ccCustomerDetailService.queryCustomerDetails(b.getId(), Collections.singleton(num)).get(0).getName());
    }

    @Test
    void leadsOnlyForCrmBusinessesAndNewMobiles() {
        BusinessCustomer crm = biz(businessCustomerMapper, packageMapper, true);
        BusinessCustomer plain = biz(businessCustomerMapper, packageMapper, false);
        String m = mobile();
        // The first push for m on the CRM business creates a lead named "first". The second push
        // for the same mobile does not replace it, and the push on the plain business creates
        // none.
        customerCenterService.pushMobileCustomer(crm.getId(), m, "first", null, 3L, 9L);
        customerCenterService.pushMobileCustomer(crm.getId(), m, "again", null, -1L, null);
        customerCenterService.pushMobileCustomer(plain.getId(), m, "plain", null, 3L, null);
        // A null user id fails inside and is only logged.
        String other = mobile();
        customerCenterService.pushMobileCustomer(crm.getId(), other, "nobody", null, null, null);
        // An unknown business id does not throw. The test only needs it to leave no lead behind.
        customerCenterService.pushMobileCustomer(-1L, mobile(), "no business", null, 3L, null);

        CrmLeadsInfoReq q = new CrmLeadsInfoReq();
        q.setCorpId(crm.getCorpId());
        q.setMobiles(Arrays.asList(m, other));
        // One lead across both mobiles: m has one although it was pushed twice, and other has none
        // because its user id was null.
        assertEquals(1, crmLeadsService.getLeadsList(q).size());
        assertEquals("first", crmLeadsService.getLeadsList(q).get(0).getName());
        q.setCorpId(plain.getCorpId());
        // The same mobile gives the non-CRM business no leads.
        assertTrue(crmLeadsService.getLeadsList(q).isEmpty());
    }

    @Test
    void noLeadForAnInvalidMobileAndAnAddedMobileIsNewOnlyTheFirstTime() {
        BusinessCustomer crm = biz(businessCustomerMapper, packageMapper, true);
        // "12345" is not a valid mobile, so no lead is made even though the business has CRM and a
        // user id is given.
        customerCenterService.pushMobileCustomer(crm.getId(), "12345", "bad", null, 3L, null);
        CrmLeadsInfoReq q = new CrmLeadsInfoReq();
        q.setCorpId(crm.getCorpId());
        q.setMobiles(Collections.singletonList("12345"));
        assertTrue(crmLeadsService.getLeadsList(q).isEmpty());

        String m = mobile();
        // Pushing the same mobile twice records two events. The first has newMobile true and the
        // second false.
        customerCenterService.pushAddMobileEvent(crm.getId(), m, "contact");
        customerCenterService.pushAddMobileEvent(crm.getId(), m, "contact");
        String num = ccCustomerNumService.getCustomerNumByMobile(crm.getId(), m);
        assertEquals(Arrays.asList(true, false), store.existing(crm.getId(), num).getEvents().stream()
                .map(e -> ((CustomerEventReq) e).getEventData().getNewMobile()).collect(Collectors.toList()));
    }

    @Test
    void relationStageAndFollowRecordArePushed() {
        BusinessCustomer b = biz(businessCustomerMapper, packageMapper, false);
        String contactId = "wm" + uid();
        // A customer number is made from the contact id before anything is pushed. The pushes
        // below then attach to this number.
        String num = ccCustomerNumService.getCustomerNumByWeworkContactId(b.getId(), contactId, null);
        WeworkUser u = new WeworkUser();
        u.setCorpId(b.getCorpId());
        u.setWeworkUserId("zhangsan");
        u.setNum("wu" + uid());
        u.setIsDeleted(0);
        weworkUserMapper.insertSelective(u);

        WeworkContactRelation r = new WeworkContactRelation();
        r.setBizId(b.getId());
        r.setCorpId(b.getCorpId());
        r.setContactId(contactId);
        r.setWeworkUserId("zhangsan");
        // The relation is marked deleted with a fixed deletion time, and the binding must carry
        // that time as its deleteTime.
        r.setIsDeleted(1);
        r.setDeletedTime(new Date(1_700_000_000_000L));
        customerCenterService.pushContactRelation(r);
        // The binding is stored under the user's num, not under "zhangsan". The push therefore
        // maps the wework user id to the num through the user row inserted above.
        SetBindingReq binding = (SetBindingReq) store.existing(b.getId(), num).getBindings().get(u.getNum());
        assertEquals(r.getDeletedTime(), binding.getDeleteTime());

        CustomerStage oldStage = stage(b, "new");
        CustomerStage newStage = stage(b, "won");
        CustomerStageReason reason = new CustomerStageReason();
        reason.setBizId(b.getId());
        reason.setReason("paid");
        stageReasonMapper.insertSelective(reason);
        WeworkContactStage s = new WeworkContactStage();
        s.setBizId(b.getId());
        s.setContactId(contactId);
        s.setWeworkUserNum(u.getNum());
        s.setFinalStageId(newStage.getId());
        s.setStageReasonId(reason.getId());
        // s has a final stage and a reason id but no current stage id. The push resolves the
        // reason id to its text "paid".
        customerCenterService.pushCustomerStage(s);
        SetStageReq stageReq = (SetStageReq) store.existing(b.getId(), num).getStages().get(u.getNum());
        // No current stage: the final stage stands in for it.
        assertEquals(newStage.getId(), stageReq.getStageId());
        assertEquals("paid", stageReq.getStageReason());

        FollowRecord f = new FollowRecord();
        f.setBizId(b.getId());
        f.setWeworkContactId(contactId);
        f.setWeworkUserNum(u.getNum());
        f.setType(2);
        // The params hold only stage ids. pushFollowRecord turns them into stage names, as the
        // last two assertions check.
        f.setParams("{\"customerStageInfo\":{\"oldStageId\":" + oldStage.getId() + ",\"newStageId\":" + newStage.getId() + "}}");
        customerCenterService.pushFollowRecord(f, "moved", "Zhang San");
        FollowReq follow = (FollowReq) store.existing(b.getId(), num).getFollows().get(0);
        assertEquals("moved", follow.getFollowContent());
        assertEquals("new", follow.getJsonContent().getStageInfo().getOldStage().getStageName());
        assertEquals("won", follow.getJsonContent().getStageInfo().getNewStage().getStageName());
    }

    /**
     * A stage scoped to the business, with a fixed stage value of "10".
     */
    CustomerStage stage(BusinessCustomer b, String name) {
        CustomerStage s = new CustomerStage();
        s.setBizId(b.getId());
        s.setStageName(name);
        s.setStageValue("10");
        customerStageMapper.insertSelective(s);
        return s;
    }

    @Test
    void jsonContentByRecordType() {
        // One record is reused through the test, with its type and params changed between builds.
        FollowRecord f = new FollowRecord();
        // No params: an empty content.
        f.setType(3);
        JsonContentDto empty = customerCenterService.buildJsonContentDto(f);
        assertNull(empty.getFollowInfo());
        // A progress record fills follow, stage and tag parts, with empty lists for missing tags.
        f.setParams("{\"followInfo\":{\"remark\":\"called\",\"newTags\":[{\"tagId\":\"t1\",\"tagName\":\"vip\"}]}}");
        JsonContentDto progress = customerCenterService.buildJsonContentDto(f);
        assertEquals("called", progress.getFollowInfo().getRemark());
        assertTrue(progress.getTagInfo().getOldTag().isEmpty());
        assertEquals("vip", progress.getTagInfo().getNewTag().get(0).getTagName());
        // The stage part is created even though the params hold no stage info, and its new stage
        // has a null id.
        assertNull(progress.getStageInfo().getNewStage().getStageId());
        // Radar records read their own payload.
        f.setType(6);
        // For type 6 the title sits at the top level of the params, not under a named part.
        f.setParams("{\"title\":\"brochure\",\"duration\":30}");
        assertEquals("brochure", customerCenterService.buildJsonContentDto(f).getRadarInfo().getTitle());
        // A type whose part is missing stays empty.
        f.setType(5);
        // Type 5 gets only followInfo, so its allocate part stays null.
        f.setParams("{\"followInfo\":{\"remark\":\"x\"}}");
        assertNull(customerCenterService.buildJsonContentDto(f).getAllocateInfo());
    }
}
