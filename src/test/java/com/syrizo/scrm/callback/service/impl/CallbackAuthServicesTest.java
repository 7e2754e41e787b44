/*
 * Calls the suite and customized-app cancel-auth handlers directly with CancelAuth events timed
 * around an authorization at AUTH seconds. The corp, merchant, member "me" and customized token
 * come from ContactTestSupport. Each test first writes the authorization time and the member's
 * auth flags, then reads back the corp, token row and member to see what the handler changed.
 */
package com.syrizo.scrm.callback.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.mirevo.wework.sdk.callback.suite.auth.CancelAuth;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.callback.service.CustomizedAuthService;
import com.syrizo.scrm.callback.service.SuiteAuthService;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The suite and customized-app authorization callbacks, on a corp of the test's own authorized at 1700000000 s. */
@SpringBootTest(classes = Main.class)
class CallbackAuthServicesTest extends ContactTestSupport {
    /**
     * Seconds; Date values are built from AUTH * 1000, and the events carry seconds.
     */
    static final long AUTH = 1700000000L;
    @Autowired SuiteAuthService suiteAuthService;
    @Autowired CustomizedAuthService customizedAuthService;

    private CancelAuth cancel(String suiteId, String authCorpId, long at) {
        CancelAuth e = new CancelAuth();
        e.setSuiteId(suiteId);
        e.setAuthCorpId(authCorpId);
        e.setTimestamp(at);
        return e;
    }

    private WeworkCorp corp() {
        return weworkCorpMapper.getByCorpId(corpId);
    }

    private WeworkUser authed(WeworkUser u) {
        // Both flags are set so each test can see which one its handler clears.
        u.setIsSuiteAuth(1);
        u.setIsAgentAuth(1);
        weworkUserMapper.updateByPrimaryKeySelective(u);
        return u;
    }

    @Test
    void suiteCancelAuthDeauthsCorpAndMembersUnlessStale() {
        String authCorpId = "wp" + uid();
        // A fresh auth corp id is written to both the merchant and the corp, so the suite event
        // can be matched to this test's rows only.
        biz.setAuthCorpId(authCorpId);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        WeworkCorp c = corp();
        c.setAuthCorpId(authCorpId);
        c.setAuthTime(new Date(AUTH * 1000));
        weworkCorpMapper.updateByPrimaryKeySelective(c);
        authed(me);

        // an event older than the authorization only records its time
        suiteAuthService.cancelAuth(cancel("suite", authCorpId, AUTH - 10));
        assertEquals(1, corp().getIsAuth());
        assertEquals((AUTH - 10) * 1000, corp().getDeauthTime().getTime());
        assertEquals(1, weworkUserMapper.selectByPrimaryKey(me.getId()).getIsSuiteAuth());

        // AUTH + 10 is after the authorization: the corp and the member lose suite auth, and the
        // member's deauth time becomes 1700000010000 ms.
        suiteAuthService.cancelAuth(cancel("suite", authCorpId, AUTH + 10));
        assertEquals(0, corp().getIsAuth());
        WeworkUser u = weworkUserMapper.selectByPrimaryKey(me.getId());
        assertEquals(0, u.getIsSuiteAuth());
        assertEquals((AUTH + 10) * 1000, u.getSuiteDeauthTime().getTime());
    }

    @Test
    void customizedCancelAuthDeauthsCorpTokenAndMembers() {
        WeworkCorp c = corp();
        c.setAuthTime(new Date(AUTH * 1000));
        weworkCorpMapper.updateByPrimaryKeySelective(c);
        // The customized token row is found by corp id together with the customized suite id.
        CorpCustomizedToken t = tokenMapper.getByCorpId(corpId, customizedId);
        t.setAuthTime(new Date(AUTH * 1000));
        // State and dev status get values so that their reset can be seen.
        t.setState("st");
        t.setDevStatus(1);
        tokenMapper.updateByPrimaryKeySelective(t);
        authed(me);

        // The customized event names the corp by its own corp id, unlike the suite event, which
        // uses the auth corp id.
        customizedAuthService.cancelAuth(cancel(customizedId, corpId, AUTH + 10));
        assertEquals(0, corp().getIsAuth());
        t = tokenMapper.getByCorpId(corpId, customizedId);
        assertEquals(0, t.getIsAuth());
        // The state is reset to an empty string rather than null, the dev status to 0, and the
        // member loses agent auth.
        assertEquals("", t.getState());
        assertEquals(0, t.getDevStatus());
        assertEquals(0, weworkUserMapper.selectByPrimaryKey(me.getId()).getIsAgentAuth());
    }
}
