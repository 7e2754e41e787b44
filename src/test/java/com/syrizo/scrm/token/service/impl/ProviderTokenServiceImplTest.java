/*
 * Checks ProviderTokenService for two credentials, each kept in its own table. The provider token
 * lives in QyapiProviderToken rows keyed by corp id, and the suite token lives in QyapiSuiteToken
 * rows keyed by suite id. Each token is fetched from WeChat Work with the secret on its row,
 * stored with a two-hour expiry, and answered from the row until it expires. Suite rows come into
 * being through setSuiteTicket, so a suite token is obtained only after a ticket has arrived and a
 * secret has been put on that row.
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.wework.sdk.callback.suite.auth.SuiteTicket;
import cn.mirevo.wework.sdk.exception.WeworkException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiProviderToken;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiProviderTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiSuiteTokenMapper;
import com.syrizo.scrm.token.service.ProviderTokenService;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The service provider's token and the suite token, fetched from WeChat Work with the stored secrets and cached in their rows. */
@SpringBootTest(classes = Main.class)
class ProviderTokenServiceImplTest {
    @Autowired ProviderTokenService providerTokenService;
    @Autowired QyapiProviderTokenMapper providerMapper;
    @Autowired QyapiSuiteTokenMapper suiteMapper;

    final String uid = uid();

    @Test
    void providerTokenIsFetchedWithTheStoredSecretAndKeptUntilItExpires() {
        String corpId = "ww" + uid;
        QyapiProviderToken row = new QyapiProviderToken();
        row.setCorpId(corpId);
        row.setProviderSecret("ps" + uid);
        providerMapper.insertSelective(row);

        // The "wwpt" prefix tells the provider token apart from the "wwat" access tokens checked
        // in the other tests.
        String token = assertTokenOf("wwpt", corpId, providerTokenService.getProviderToken(corpId));
        QyapiProviderToken stored = providerMapper.selectByPrimaryKey(row.getId());
        assertEquals(token, stored.getAccessToken());
        assertExpiresInTwoHours(stored.getExpireTime());
        assertEquals("ps" + uid, stored.getProviderSecret());
        assertEquals(token, providerTokenService.getProviderToken(corpId));

        // Moving expireTime one second into the past makes the cached token stale, so the next
        // call fetches and stores a different one.
        stored.setExpireTime(new Date(System.currentTimeMillis() - 1000));
        providerMapper.updateByPrimaryKeySelective(stored);
        String fresh = providerTokenService.getProviderToken(corpId);
        assertNotEquals(token, fresh);
        assertEquals(fresh, providerMapper.selectByPrimaryKey(row.getId()).getAccessToken());
    }

    @Test
    void providerWithoutRowGetsNullAndWithoutSecretTheRefusal() {
        // A corp with no row gives null. A row without a secret does reach WeChat Work, and the
        // refusal surfaces as a WeworkException with code 40089.
        assertNull(providerTokenService.getProviderToken("none" + uid));
        QyapiProviderToken row = new QyapiProviderToken();
        row.setCorpId("ww" + uid);
        providerMapper.insertSelective(row);
        assertEquals(40089, assertThrows(WeworkException.class, () -> providerTokenService.getProviderToken("ww" + uid)).getErrorCode());
        assertNull(providerMapper.selectByPrimaryKey(row.getId()).getAccessToken());
    }

    @Test
    void suiteTicketMakesTheSuiteRowWhoseTokenNeedsTheSecretToo() {
        String suiteId = "ws" + uid;
        SuiteTicket ticket = new SuiteTicket();
        ticket.setSuiteId(suiteId);
        ticket.setSuiteTicket("t1" + uid);
        // The ticket timestamp is in seconds and is stored as a Date, so 1700000000 s becomes
        // 1700000000000 ms.
        ticket.setTimestamp(1700000000L);
        providerTokenService.setSuiteTicket(ticket);
        QyapiSuiteToken row = suiteMapper.getAccessToken(suiteId);
        assertEquals("t1" + uid, row.getSuiteTicket());
        assertEquals(1700000000000L, row.getSuiteTicketUpdateTime().getTime());

        // no secret yet: WeChat Work refuses, nothing is stored
        assertNull(providerTokenService.getSuiteAccessToken(suiteId));
        assertNull(suiteMapper.selectByPrimaryKey(row.getId()).getAccessToken());

        // Only the secret is set on this probe, and updateByPrimaryKeySelective writes only its
        // non-null fields, so the stored ticket stays.
        QyapiSuiteToken secret = new QyapiSuiteToken();
        secret.setId(row.getId());
        secret.setSuiteSecret("ss" + uid);
        suiteMapper.updateByPrimaryKeySelective(secret);
        // A second ticket for the same suite updates the existing row instead of inserting
        // another. The row count by suiteId below checks this, and the stored secret checks that
        // the update keeps it.
        ticket.setSuiteTicket("t2" + uid);
        providerTokenService.setSuiteTicket(ticket);

        String token = assertTokenOf("wwst", suiteId, providerTokenService.getSuiteAccessToken(suiteId));
        QyapiSuiteToken probe = new QyapiSuiteToken();
        probe.setSuiteId(suiteId);
        assertEquals(1, suiteMapper.select(probe).size());
        QyapiSuiteToken stored = suiteMapper.selectByPrimaryKey(row.getId());
        assertEquals("t2" + uid, stored.getSuiteTicket());
        assertEquals("ss" + uid, stored.getSuiteSecret());
        assertEquals(token, stored.getAccessToken());
        assertExpiresInTwoHours(stored.getAccessTokenExpireTime());
        assertEquals(token, providerTokenService.getSuiteAccessToken(suiteId));
        assertNull(providerTokenService.getSuiteAccessToken("none" + uid));
    }
}
