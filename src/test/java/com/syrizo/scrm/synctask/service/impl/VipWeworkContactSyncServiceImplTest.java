/*
 * Checks that the VIP contact sync gives numeric ids only to customers of members who hold a VIP
 * authorization, and that sync() starts only for a corp whose customized app has dev status 2.
 * Customers are seeded as a contact row plus a relation to one member; the digit-id table is then
 * read per contact. sync() reads the corp from a session stored in Redis before each call.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAuthorizeAccount;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkContactDigitIdMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.synctask.service.VipWeworkContactSyncService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The VIP contact sync gives the customers of VIP-authorized members a numeric id through the id translation service. */
@SpringBootTest(classes = Main.class)
class VipWeworkContactSyncServiceImplTest {
    @Autowired VipWeworkContactSyncService service;
    @Autowired SyncTestSupport support;
    @Autowired VipWeworkAuthorizeAccountMapper accountMapper;
    @Autowired VipWeworkContactDigitIdMapper digitIdMapper;
    @Autowired WeworkContactMapper contactMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    /**
     * Defaults to an empty prefix when the property is not set.
     */
    @Value("${spring.redis.key.prefix:}") String redisKeyPrefix;

    /**
     * Seeds one customer and links it to the given member, returning the contact id used to look
     * up its digit id.
     */
    String contact(BusinessCustomer b, String userId) {
        WeworkContact c = new WeworkContact();
        c.setBizId(b.getId());
        c.setCorpId(b.getCorpId());
        c.setContactId("wm" + SyncTestSupport.uid());
        c.setIsDeleted(0);
        contactMapper.insertSelective(c);
        WeworkContactRelation r = new WeworkContactRelation();
        r.setCorpId(b.getCorpId());
        r.setContactId(c.getContactId());
        r.setWeworkUserId(userId);
        r.setIsDeleted(0);
        relationMapper.insertSelective(r);
        return c.getContactId();
    }

    @Test
    void fetchGivesVipMembersCustomersDigitIds() {
        BusinessCustomer b = support.corp(2);
        WeworkUser vip = support.user(b, "vip");
        support.user(b, "plain");
        VipWeworkAuthorizeAccount a = new VipWeworkAuthorizeAccount();
        a.setBizId(b.getId());
        // Only the "vip" member gets an authorization account; "plain" gets none.
        a.setWeworkUserNum(vip.getNum());
        accountMapper.insertSelective(a);
        String ofVip = contact(b, "vip");
        String ofPlain = contact(b, "plain");

        service.fetch(b.getCorpId());

        // A customer of the authorized member receives a digit id row.
        assertNotNull(digitIdMapper.selectByContactId(b.getCorpId(), ofVip));
        // A customer of the unauthorized member receives none.
        assertNull(digitIdMapper.selectByContactId(b.getCorpId(), ofPlain));
    }

    @Test
    void syncNeedsFinishedCustomizedApp() {
        // No token row at all, and a row with dev status 1, must both be refused.
        for (Integer status : new Integer[] {null, 1}) {
            BusinessCustomer b = support.corp(status);
            CurrentUserInfo u = new CurrentUserInfo();
            // nanoTime gives each login a distinct user id.
            u.setId(System.nanoTime());
            u.setBizId(b.getId());
            u.setCorpId(b.getCorpId());
            TestLogin.login(redisTemplate, redisKeyPrefix, u);
            assertThrows(BusinessException.class, () -> service.sync());
        }
        BusinessCustomer b = support.corp(2);
        CurrentUserInfo u = new CurrentUserInfo();
        u.setId(System.nanoTime());
        u.setBizId(b.getId());
        u.setCorpId(b.getCorpId());
        TestLogin.login(redisTemplate, redisKeyPrefix, u);
        // Status 2 is accepted and sync() returns a result.
        assertNotNull(service.sync());
    }
}
