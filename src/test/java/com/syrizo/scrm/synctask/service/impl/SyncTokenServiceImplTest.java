/*
 * Checks that the contact token needs a suite token row besides the customized app: without that
 * row the corp is refused, and with it the returned DTO carries both tokens and says the
 * customized token is to be used. corpId and biz come from ContactTestSupport.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.CorpSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpSuiteTokenMapper;
import com.syrizo.scrm.synctask.service.SyncTokenService;
import com.syrizo.scrm.synctask.service.dto.AccessTokenDto;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class SyncTokenServiceImplTest extends ContactTestSupport {
    @Autowired SyncTokenService service;
    @Autowired CorpSuiteTokenMapper suiteTokenMapper;
    @Value("${qyapi.suite.id}") String suiteId;

    /** Without a suite token the corp is refused; with one, the DTO holds the customized app's token and the suite's. */
    @Test
    void contactTokenNeedsBothTokens() {
        // No suite token row exists yet, so the lookup must fail.
        assertThrows(BusinessException.class, () -> service.getContactToken(corpId));
        CorpSuiteToken s = new CorpSuiteToken();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setAuthCorpId(corpId);
        s.setSuiteId(suiteId);
        s.setAccessToken("suite-" + corpId);
        // Expires one hour ahead (3600000 ms), so the row counts as valid during the test.
        s.setExpireTime(new Date(System.currentTimeMillis() + 3600_000));
        suiteTokenMapper.insertSelective(s);

        AccessTokenDto dto = service.getContactToken(corpId);
        assertEquals("suite-" + corpId, dto.getSuiteAccessToken());
        // The customized app's token is fetched separately and must carry the wwat_ prefix.
        assertTrue(dto.getAccessToken().startsWith("wwat_"));
        // The DTO marks that the suite token is not the one to use.
        assertEquals(Boolean.FALSE, dto.getUseSuiteToken());
    }
}
