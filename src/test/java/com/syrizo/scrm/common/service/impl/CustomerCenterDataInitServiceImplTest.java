/*
 * Integration tests for the background copy of a corp's data into the customer centre and the CRM.
 * Each test creates a fresh business with a CRM package through CustomerCenterServiceImplTest.biz,
 * then inserts contacts, users, relations, tags, stages, follow records or remark mobiles through
 * mappers. It starts an init call and polls with await until the expected customer numbers, leads
 * and store entries appear. The checks then read what was pushed from the store, keyed by business
 * id and customer number, and from the CRM leads service.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CustomerCenterStore;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.CustomerCenterDataInitService;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;
import com.syrizo.scrm.dal.contactstage.mapper.WeworkContactStageMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** CustomerCenterDataInitServiceImpl copies a corp's SCRM data into the customer centre and the CRM, in the background. */
@SpringBootTest(classes = Main.class)
public class CustomerCenterDataInitServiceImplTest {
    @Autowired CustomerCenterDataInitService dataInitService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired PackageMapper packageMapper;
    @Autowired WeworkContactMapper weworkContactMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired WeworkContactTagMapper contactTagMapper;
    @Autowired WeworkContactStageMapper contactStageMapper;
    @Autowired WeworkContactMobileMapper contactMobileMapper;
    @Autowired FollowRecordMapper followRecordMapper;
    @Autowired CcCustomerNumService ccCustomerNumService;
    @Autowired CrmLeadsService crmLeadsService;
    @Autowired CustomerCenterStore store;

    /**
     * Checks the condition first and returns as soon as it holds. Otherwise it asserts that the
     * 20-second deadline has not passed and sleeps 200 ms before checking again. A condition that
     * stays false therefore fails after about 20 seconds, not at the first sleep. It is public and
     * static so other tests can reuse it.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "not done in time");
        }
    }

    /**
     * The contact id is "wm" followed by 16 random hex characters, so it is unique per call. The
     * mobile may be null.
     */
    WeworkContact contact(BusinessCustomer b, String name, String mobile) {
        WeworkContact c = new WeworkContact();
        c.setBizId(b.getId());
        c.setCorpId(b.getCorpId());
        c.setContactId("wm" + CustomerCenterServiceImplTest.uid());
        c.setName(name);
        c.setMobile(mobile);
        weworkContactMapper.insertSelective(c);
        return c;
    }

    /**
     * True when the CRM holds at least one lead with this mobile in the business's corp.
     */
    boolean hasLead(BusinessCustomer b, String mobile) {
        CrmLeadsInfoReq q = new CrmLeadsInfoReq();
        q.setCorpId(b.getCorpId());
        q.setMobiles(Collections.singletonList(mobile));
        return !crmLeadsService.getLeadsList(q).isEmpty();
    }

    @Test
    void contactsWithTheirRelationsTagsAndStages() throws Exception {
        // Passing true gives the business a CRM package, which the lead checks below depend on.
        BusinessCustomer b = CustomerCenterServiceImplTest.biz(businessCustomerMapper, packageMapper, true);
        String m = CustomerCenterServiceImplTest.mobile();
        WeworkContact c1 = contact(b, "Wang Wu", m);
        // c2 has no mobile. The await below still waits for c2 to get a customer number, so
        // contacts without a mobile are numbered too.
        WeworkContact c2 = contact(b, "Zhao Liu", null);
        // The user "lisi" links the relation, tag and stage rows. Its num is the key under which
        // the store holds the customer's tags, bindings and stages.
        WeworkUser u = new WeworkUser();
        u.setCorpId(b.getCorpId());
        u.setWeworkUserId("lisi");
        u.setNum("wu" + CustomerCenterServiceImplTest.uid());
        weworkUserMapper.insertSelective(u);
        WeworkContactRelation r = new WeworkContactRelation();
        r.setCorpId(b.getCorpId());
        r.setContactId(c1.getContactId());
        r.setWeworkUserId("lisi");
        r.setIsDeleted(0);
        relationMapper.insertSelective(r);
        WeworkContactTag t = new WeworkContactTag();
        t.setCorpId(b.getCorpId());
        t.setContactId(c1.getContactId());
        t.setWeworkUserId("lisi");
        t.setTagId("et-vip");
        t.setIsDeleted(0);
        contactTagMapper.insertSelective(t);
        // This stage row names the user by num, not by wework user id as the relation and tag do.
        WeworkContactStage s = new WeworkContactStage();
        s.setCorpId(b.getCorpId());
        s.setContactId(c1.getContactId());
        s.setWeworkUserNum(u.getNum());
        s.setFinalStageId(77L);
        s.setIsDeleted(0);
        contactStageMapper.insertSelective(s);

        // The init call returns before the work finishes, so the checks go through await. It waits
        // for three things: c2 has a number, a lead exists for m, and c1's detail is in the store.
        dataInitService.initWeworkContactByCorpId(b.getCorpId());
        await(() -> weworkContactMapper.selectByPrimaryKey(c2.getId()).getCustomerNum() != null && hasLead(b, m)
                && store.existing(b.getId(), weworkContactMapper.selectByPrimaryKey(c1.getId()).getCustomerNum()).getDetail() != null);
        // The customer number is read back from the contact row, which the init writes. The next
        // line shows it matches the number service's answer for the contact id.
        String num = weworkContactMapper.selectByPrimaryKey(c1.getId()).getCustomerNum();
        assertEquals(ccCustomerNumService.getCustomerNumByWeworkContactId(b.getId(), c1.getContactId(), null), num);
        CustomerCenterStore.Customer customer = store.existing(b.getId(), num);
        assertEquals("Wang Wu", customer.getDetail().getName());
        // Tags are grouped by user num, here holding the one tag set for lisi.
        assertEquals(Collections.singleton("et-vip"), customer.getTags().get(u.getNum()));
        assertTrue(customer.getBindings().containsKey(u.getNum()));
        assertTrue(customer.getStages().containsKey(u.getNum()));
    }

    @Test
    void followRecordsAfterAnIdAndRemarkMobiles() throws Exception {
        BusinessCustomer b = CustomerCenterServiceImplTest.biz(businessCustomerMapper, packageMapper, true);
        WeworkContact c = contact(b, "Sun Qi", null);
        // Two follow records of type 3 for the same contact. Only the second is expected to be
        // copied.
        FollowRecord before = record(b, c, "{\"followInfo\":{\"remark\":\"first call\"}}");
        record(b, c, "{\"followInfo\":{\"remark\":\"second call\"}}");
        // Three remark mobiles for one contact let the test show how mobiles beyond the second are
        // handled.
        String[] mobiles = {CustomerCenterServiceImplTest.mobile(), CustomerCenterServiceImplTest.mobile(), CustomerCenterServiceImplTest.mobile()};
        for (String m : mobiles) {
            WeworkContactMobile row = new WeworkContactMobile();
            row.setCorpId(b.getCorpId());
            row.setContactId(c.getContactId());
            row.setRemarkMobile(m);
            row.setIsDeleted(0);
            contactMobileMapper.insertSelective(row);
        }

        // With before's id passed, only "second call" arrives afterwards. The id therefore works
        // as an exclusive lower bound on the records copied.
        dataInitService.initFollowRecordByCorpIdAndId(b.getCorpId(), before.getId());
        dataInitService.hotfixWeworkContactMobileData(b.getCorpId());
        // The number is fetched right after the two calls start, and the polling below reads the
        // store under that same number.
        String num = ccCustomerNumService.getCustomerNumByWeworkContactId(b.getId(), c.getContactId(), null);
        // Waits for a lead on the third mobile and at least one follow on the customer.
        await(() -> hasLead(b, mobiles[2]) && !store.customer(b.getId(), num).getFollows().isEmpty());
        List<Object> follows = store.existing(b.getId(), num).getFollows();
        assertEquals(1, follows.size());
        assertEquals("second call", ((FollowReq) follows.get(0)).getFollowContent());
        // The first two mobiles go on the customer, the others become leads.
        assertEquals(mobiles[0], store.existing(b.getId(), num).getMobile1());
        assertEquals(mobiles[1], store.existing(b.getId(), num).getMobile2());
        // The first mobile sits on the customer, so no lead is made for it.
        assertTrue(!hasLead(b, mobiles[0]));
    }

    FollowRecord record(BusinessCustomer b, WeworkContact c, String params) {
        FollowRecord f = new FollowRecord();
        f.setBizId(b.getId());
        f.setCorpId(b.getCorpId());
        f.setWeworkContactId(c.getContactId());
        f.setType(3);
        f.setParams(params);
        f.setCreateTime(new Date());
        followRecordMapper.insertSelective(f);
        return f;
    }
}
