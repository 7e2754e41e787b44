/*
 * Tests the approval app token service, keyed by bizId on corp_approve_token rows. A row with a
 * secret gets its token fetched, stored with errCode 0 and answered again on the next call. The
 * refresh job fetches anew for rows with a secret and leaves rows without one untouched. An empty
 * secret, passed directly or stored on the row, raises IllegalArgumentException and leaves the
 * stored token as it was.
 */
package com.syrizo.scrm.token.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.approval.entity.CorpApproveToken;
import com.syrizo.scrm.dal.approval.mapper.CorpApproveTokenMapper;
import com.syrizo.scrm.token.service.ApproveTokenService;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The approval app's token of a biz: fetched with the stored secret and kept; the refresh renews every row that has a secret. */
@SpringBootTest(classes = Main.class)
class ApproveTokenServiceImplTest {
    @Autowired ApproveTokenService approveTokenService;
    @Autowired CorpApproveTokenMapper mapper;

    /**
     * Each row gets its own corp id and a bizId from System.nanoTime(), and an expiry one second
     * in the past, so any staleToken counts as expired and the service has to fetch.
     */
    CorpApproveToken row(String secret, String staleToken) {
        CorpApproveToken row = new CorpApproveToken();
        row.setBizId(System.nanoTime());
        row.setCorpId("ww" + uid());
        row.setSecret(secret);
        row.setAccessToken(staleToken);
        row.setExpireTime(new Date(System.currentTimeMillis() - 1000));
        mapper.insertSelective(row);
        return row;
    }

    @Test
    void bizTokenIsFetchedWithItsSecretAndKept() {
        CorpApproveToken row = row("approve-secret", null);
        String token = assertTokenOf("wwat", row.getCorpId(), approveTokenService.getAccessToken(row.getBizId()));
        CorpApproveToken stored = mapper.selectByPrimaryKey(row.getId());
        assertEquals(token, stored.getAccessToken());
        assertExpiresInTwoHours(stored.getExpireTime());
        assertEquals(0, stored.getErrCode());
        assertEquals(token, approveTokenService.getAccessToken(row.getBizId()));
        // The negated bizId is expected to find nothing and return null rather than throw.
        assertNull(approveTokenService.getAccessToken(-row.getBizId()));
    }

    @Test
    void refreshRenewsRowsWithASecretAndSkipsTheOthers() {
        CorpApproveToken withSecret = row("approve-secret", "stale");
        CorpApproveToken without = row(null, "stale");
        // One refresh call covers both rows. The row without a secret still holds the literal
        // stale token afterwards, so it was skipped without being changed.
        approveTokenService.freshApproveAccessToken();
        CorpApproveToken renewed = mapper.selectByPrimaryKey(withSecret.getId());
        assertTokenOf("wwat", withSecret.getCorpId(), renewed.getAccessToken());
        assertExpiresInTwoHours(renewed.getExpireTime());
        assertEquals("stale", mapper.selectByPrimaryKey(without.getId()).getAccessToken());
    }

    @Test
    void refusedSecretIsAnInvalidSecret() {
        // The two-argument form takes a corp id and a secret directly. An empty secret raises
        // IllegalArgumentException with the invalid-secret message.
        assertEquals("无效的secret", assertThrows(IllegalArgumentException.class,
                () -> approveTokenService.getAccessToken("ww" + uid(), "")).getMessage());
        // With an empty secret stored on the row, the lookup by bizId throws too, unlike the null
        // answers of the agent services, and the stale token stays on the row.
        CorpApproveToken row = row("", "stale");
        assertThrows(IllegalArgumentException.class, () -> approveTokenService.getAccessToken(row.getBizId()));
        assertEquals("stale", mapper.selectByPrimaryKey(row.getId()).getAccessToken());
    }
}
