/*
 * Checks that upgrading a corp to open ids rewrites the corp id on the business, the corp and the
 * suite-token rows, gives each member an open user id, and moves the applicant to the applicant's
 * open user id. The test first makes sure the shared provider-token row exists with a secret, then
 * seeds a suite token and marks the business as awaiting the user id match before calling fetch.
 * corpId, biz, me and the mappers not declared here come from ContactTestSupport.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.WeworkCorpSyncStatus;
import com.syrizo.scrm.dal.accesstoken.entity.CorpSuiteToken;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiProviderToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpSuiteTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiProviderTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.synctask.service.UpgradeOpenCorpIdService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class UpgradeOpenCorpIdServiceImplTest extends ContactTestSupport {
    @Autowired UpgradeOpenCorpIdService service;
    @Autowired QyapiProviderTokenMapper providerMapper;
    @Autowired CorpSuiteTokenMapper suiteTokenMapper;
    @Value("${qyapi.corp.id}") String providerCorpId;
    @Value("${qyapi.suite.id}") String suiteId;

    /** The corp's rows take its open corp id, its members their open user ids, and the applicant its open user id. */
    @Test
    void fetchMovesTheCorpToOpenIds() {
        // The provider row is keyed by the provider corp id and may already exist from other
        // tests, so it is read before anything is written.
        QyapiProviderToken p = providerMapper.getAccessToken(providerCorpId);
        // No row yet: create one with a secret, token and AES key so fetch can get a provider
        // token.
        if (p == null) {
            p = new QyapiProviderToken();
            p.setCorpId(providerCorpId);
            p.setProviderSecret("provider-secret");
            p.setToken("tkprovider");
            p.setAesKey("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG");
            providerMapper.insertSelective(p);
        } else if (p.getProviderSecret() == null) {
            // the callback tests may have made the shared row without a secret
            p.setProviderSecret("provider-secret");
            providerMapper.updateByPrimaryKeySelective(p);
        }
        // A suite token valid for one hour, with the plain corp id as auth corp id, so the rewrite
        // to the open id can be checked on this row.
        CorpSuiteToken s = new CorpSuiteToken();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setAuthCorpId(corpId);
        s.setSuiteId(suiteId);
        s.setAccessToken("suite-" + corpId);
        s.setExpireTime(new Date(System.currentTimeMillis() + 3600_000));
        suiteTokenMapper.insertSelective(s);
        biz.setAuthCorpId(corpId);
        biz.setApplyWeworkUserId(me.getWeworkUserId());
        // The business is put at the user-id-match step, along with the plain corp id and the
        // applicant's plain user id.
        biz.setSyncStatus(WeworkCorpSyncStatus.MATCH_USER_ID.getValue());
        businessCustomerMapper.updateByPrimaryKeySelective(biz);

        service.fetch(corpId);

        BusinessCustomer b = businessCustomerMapper.selectByPrimaryKey(biz.getId());
        // The business's corp id is now in the wp form, no longer the plain corp id.
        assertTrue(b.getAuthCorpId().startsWith("wp"));
        // The corp row and the suite-token row must carry the same open corp id as the business.
        assertEquals(b.getAuthCorpId(), weworkCorpMapper.getByCorpId(corpId).getAuthCorpId());
        assertEquals(b.getAuthCorpId(), suiteTokenMapper.selectByPrimaryKey(s.getId()).getAuthCorpId());
        WeworkUser m = weworkUserMapper.selectByPrimaryKey(me.getId());
        assertNotEquals(null, m.getAuthUserId());
        // The member gains an auth user id that differs from the plain user id.
        assertNotEquals(m.getWeworkUserId(), m.getAuthUserId());
        // The applicant field now holds the member's open user id.
        assertEquals(m.getAuthUserId(), b.getApplyWeworkUserId());
    }
}
