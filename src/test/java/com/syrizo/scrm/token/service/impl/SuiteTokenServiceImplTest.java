/*
 * Checks SuiteTokenService, which gets a corp's access token through the configured suite. The
 * suite's own row must hold a secret and a ticket, and the corp's CorpSuiteToken row must hold a
 * permanent code. The @BeforeEach step makes the suite row usable, then the corp helper inserts
 * the corp row. The fetched token names the auth corp id, is stored with a two-hour expiry, and is
 * answered again by corp id or by auth corp id.
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.CorpSuiteToken;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpSuiteTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiSuiteTokenMapper;
import com.syrizo.scrm.token.service.SuiteTokenService;
import com.syrizo.scrm.token.utils.TokenGen;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** An authorized corp's token, got through the configured suite's token with the corp's permanent code. */
@SpringBootTest(classes = Main.class)
class SuiteTokenServiceImplTest {
    @Autowired SuiteTokenService suiteTokenService;
    @Autowired CorpSuiteTokenMapper corpSuiteTokenMapper;
    @Autowired QyapiSuiteTokenMapper suiteMapper;
    @Value("${qyapi.suite.id}") String suiteId;

    final String uid = uid();

    /** The configured suite has its secret and a ticket (its row, shared with the callback tests, has callback keys). */
    @BeforeEach
    void suiteReady() {
        QyapiSuiteToken suite = suiteMapper.getAccessToken(suiteId);
        // The suite row may already exist from other tests. It is created only when absent, with a
        // fresh callback token and AES key. Otherwise only a blank secret or ticket is filled in.
        if (suite == null) {
            suite = new QyapiSuiteToken();
            suite.setSuiteId(suiteId);
            suite.setToken(TokenGen.getRandomToken());
            suite.setAesKey(TokenGen.getRandomAESKey());
            suite.setSuiteSecret("suite-secret");
            suite.setSuiteTicket("suite-ticket");
            suiteMapper.insertSelective(suite);
        } else if (StringUtils.isAnyBlank(suite.getSuiteSecret(), suite.getSuiteTicket())) {
            suite.setSuiteSecret("suite-secret");
            suite.setSuiteTicket("suite-ticket");
            // A selective update writes only non-null fields, so the row's callback token and AES
            // key stay as they were.
            suiteMapper.updateByPrimaryKeySelective(suite);
        }
    }

    /**
     * corpId and authCorpId differ here. The service is asked by corpId, yet the token it returns
     * names authCorpId, as the prefix check below shows.
     */
    CorpSuiteToken corp(String permanentCode) {
        CorpSuiteToken row = new CorpSuiteToken();
        row.setCorpId("ww" + uid);
        row.setSuiteId(suiteId);
        row.setAuthCorpId("wwa" + uid);
        row.setPermanentCode(permanentCode);
        row.setAgentId(1000005);
        corpSuiteTokenMapper.insertSelective(row);
        return row;
    }

    @Test
    void authorizedCorpsTokenIsFetchedWithItsPermanentCodeAndStored() {
        CorpSuiteToken row = corp("pc" + uid);
        String token = assertTokenOf("wwat", row.getAuthCorpId(), suiteTokenService.getSuiteAccessToken(row.getCorpId()));
        CorpSuiteToken stored = corpSuiteTokenMapper.selectByPrimaryKey(row.getId());
        assertEquals(token, stored.getAccessToken());
        assertExpiresInTwoHours(stored.getExpireTime());
        assertEquals("pc" + uid, stored.getPermanentCode());
        assertEquals(token, suiteTokenService.getSuiteAccessTokenByAuthCorpId(row.getAuthCorpId()));
        assertEquals(1000005, suiteTokenService.getSuiteAgentId(row.getCorpId()));
    }

    @Test
    void unknownCorpOrMissingPermanentCodeGivesNull() {
        // With a null permanent code no corp token is obtained: the answer is null and nothing is
        // written to the row.
        CorpSuiteToken row = corp(null);
        assertNull(suiteTokenService.getSuiteAccessToken(row.getCorpId()));
        assertNull(corpSuiteTokenMapper.selectByPrimaryKey(row.getId()).getAccessToken());
        assertNull(suiteTokenService.getSuiteAccessToken("none" + uid));
        assertNull(suiteTokenService.getSuiteAccessTokenByAuthCorpId("none" + uid));
        assertNull(suiteTokenService.getSuiteAgentId("none" + uid));
    }
}
