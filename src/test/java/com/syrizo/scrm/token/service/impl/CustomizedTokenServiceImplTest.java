/*
 * Checks the customized app's per-corp credentials inside a Spring Boot context of the callback
 * application. The row helper inserts a corp row for the configured customized suite. The tests
 * then call CustomizedTokenService and read the row back through CorpCustomizedTokenMapper. A
 * token or ticket is fetched only for a row with isAuth 1, is written to the row with a two-hour
 * expiry, and is answered unchanged on the next call. Dev status is read and set by biz id.
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** The customized app's token and JS-SDK tickets of a corp that authorized it, and its development status. */
@SpringBootTest(classes = Main.class)
class CustomizedTokenServiceImplTest {
    @Autowired CustomizedTokenService customizedTokenService;
    @Autowired CorpCustomizedTokenMapper mapper;
    @Value("${qyapi.customized.id}") String customizedId;

    /**
     * JUnit makes a new instance for each test by default, so every test gets its own uid and
     * bizId, and its rows do not collide with another test's rows.
     */
    final String uid = uid();
    final long bizId = System.nanoTime();

    /**
     * Inserts a row for corp "ww"+uid under the configured customized suite, with dev status 1 and
     * agent id 1000007. isAuth decides whether the service treats the corp as authorized.
     */
    CorpCustomizedToken row(int isAuth) {
        CorpCustomizedToken row = new CorpCustomizedToken();
        row.setBizId(bizId);
        row.setCorpId("ww" + uid);
        row.setSuiteId(customizedId);
        row.setPermanentCode("pc" + uid);
        row.setAgentId(1000007);
        row.setIsAuth(isAuth);
        row.setDevStatus(1);
        mapper.insertSelective(row);
        return row;
    }

    @Test
    void authorizedCorpGetsTokenAndTicketsStoredOnItsRow() {
        CorpCustomizedToken row = row(1);
        String corpId = row.getCorpId();
        String token = assertTokenOf("wwat", corpId, customizedTokenService.getAgentAccessToken(corpId));
        String jsapi = customizedTokenService.getJsapiTicket(corpId);
        String agent = customizedTokenService.getAgentTicket(corpId);
        assertTrue(jsapi.startsWith("jsapi_"));
        assertTrue(agent.startsWith("agent_config_"));

        CorpCustomizedToken stored = mapper.selectByPrimaryKey(row.getId());
        assertEquals(token, stored.getAccessToken());
        assertExpiresInTwoHours(stored.getExpireTime());
        assertEquals(jsapi, stored.getJsapiTicket());
        assertExpiresInTwoHours(stored.getJsapiTicketExpireTime());
        assertEquals(agent, stored.getAgentTicket());
        assertExpiresInTwoHours(stored.getAgentTicketExpireTime());
        // Fetching the token and tickets leaves the permanent code as it was inserted.
        assertEquals("pc" + uid, stored.getPermanentCode());
        // Repeat calls answer the stored values, so nothing is fetched again while the stored ones
        // are valid.
        assertEquals(jsapi, customizedTokenService.getJsapiTicket(corpId));
        assertEquals(agent, customizedTokenService.getAgentTicket(corpId));
        assertEquals(token, customizedTokenService.getAgentAccessToken(corpId));
        assertEquals(1000007, customizedTokenService.getAgentId(corpId));
    }

    @Test
    void corpThatDidNotAuthorizeGetsNothing() {
        String corpId = row(0).getCorpId();
        assertNull(customizedTokenService.getAgentAccessToken(corpId));
        assertNull(customizedTokenService.getJsapiTicket(corpId));
        assertNull(customizedTokenService.getAgentTicket(corpId));
        // A corp id with no row at all also gets null rather than an exception.
        assertNull(customizedTokenService.getAgentAccessToken("none" + uid));
    }

    @Test
    void devStatusIsReadAndChangedByBiz() {
        CorpCustomizedToken row = row(1);
        assertEquals(1, customizedTokenService.getAuthStatus(bizId));
        customizedTokenService.setDevStatus(bizId, 2);
        assertEquals(2, mapper.selectByPrimaryKey(row.getId()).getDevStatus());
        assertEquals(2, customizedTokenService.getAuthStatus(bizId));
        // The negated bizId has no row, and getAuthStatus answers -1 for it. setDevStatus on that
        // id creates no row either, so getDevStatusByBizId stays null.
        assertEquals(-1, customizedTokenService.getAuthStatus(-bizId));
        customizedTokenService.setDevStatus(-bizId, 2);
        assertNull(mapper.getDevStatusByBizId(-bizId, customizedId));
    }
}
