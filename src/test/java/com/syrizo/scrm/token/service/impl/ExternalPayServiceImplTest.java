/*
 * Checks ExternalPayTokenService against rows of CorpExternalPayTokenMapper. The row helper
 * inserts a corp's secret together with a recorded error (code 40001 and its messages), so the
 * test can see a successful fetch clear it. The token is fetched with the stored secret, written
 * with a two-hour expiry, and answered again from the row. A blank secret is refused with
 * IllegalArgumentException before anything is stored, and a corp with no row gets null.
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalPayToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalPayTokenMapper;
import com.syrizo.scrm.token.service.ExternalPayTokenService;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The external pay app's token: fetched with the stored secret, stored with the error state cleared, kept while valid. */
@SpringBootTest(classes = Main.class)
class ExternalPayServiceImplTest {
    @Autowired ExternalPayTokenService externalPayTokenService;
    @Autowired CorpExternalPayTokenMapper mapper;

    final String corpId = "ww" + uid();

    /**
     * Each row gets its own bizId from System.nanoTime. corpId is fixed per test instance, and the
     * service finds the row by corp.
     */
    CorpExternalPayToken row(String secret) {
        CorpExternalPayToken row = new CorpExternalPayToken();
        row.setBizId(System.nanoTime());
        row.setCorpId(corpId);
        row.setSecret(secret);
        row.setErrCode(40001);
        row.setErrMsg("invalid secret");
        row.setErrBizMsg("secret错误");
        row.setErrTime(new Date());
        mapper.insertSelective(row);
        return row;
    }

    @Test
    void tokenIsFetchedStoredAndKept() {
        CorpExternalPayToken row = row("pay-secret");
        String token = assertTokenOf("wwat", corpId, externalPayTokenService.getAccessToken(corpId));
        CorpExternalPayToken stored = mapper.selectByPrimaryKey(row.getId());
        assertEquals(token, stored.getAccessToken());
        assertExpiresInTwoHours(stored.getExpireTime());
        // A successful fetch resets errCode to 0 and nulls errMsg, errBizMsg and errTime, which
        // removes the error the row helper planted.
        assertEquals(0, stored.getErrCode());
        assertNull(stored.getErrMsg());
        assertNull(stored.getErrBizMsg());
        assertNull(stored.getErrTime());
        assertEquals(token, externalPayTokenService.getAccessToken(corpId));
    }

    @Test
    void blankSecretIsRefusedAndUnknownCorpGetsNull() {
        CorpExternalPayToken row = row("");
        assertEquals("无效的secret", assertThrows(IllegalArgumentException.class, () -> externalPayTokenService.getAccessToken(corpId)).getMessage());
        // The refused call leaves the access token column empty, so a blank secret never yields a
        // stored token.
        assertNull(mapper.selectByPrimaryKey(row.getId()).getAccessToken());
        assertNull(externalPayTokenService.getAccessToken("none" + corpId));
    }
}
