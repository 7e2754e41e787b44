/*
 * Tests for SettingApproveService acting on the logged-in user's biz. set stores the approval
 * secret and fetches a token with it, detail returns the callback configuration, and rndAESKey and
 * rndToken renew the callback keys. set returns true when it changes the secret or the corp and
 * false for an unchanged pair. Rows are read back through approveTokenMapper, by bizId or by
 * primary key.
 */
package com.syrizo.scrm.approval.serivce.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.approval.serivce.SettingApproveService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.approval.entity.CorpApproveToken;
import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** The approval app's settings of the logged-in user's biz: its secret with the token it gives, and the callback keys. */
@SpringBootTest(classes = Main.class)
class SettingApproveServiceImplTest extends ApprovalTestSupport {
    @Autowired SettingApproveService settingApproveService;
    /**
     * The expected callback prefix is assembled from the same properties the service reads, so no
     * host is written into the test.
     */
    @Value("${scrm.callback.protocol}${scrm.domain.scrm-callback}/callback/") String callbackUrl;

    SetCorpSecretReq req(String corpId, String secret) {
        SetCorpSecretReq req = new SetCorpSecretReq();
        req.setCorpId(corpId);
        req.setSecret(secret);
        return req;
    }

    @Test
    void secretIsStoredWithItsTokenAndChangedOnlyWhenNew() {
        // A null corp id makes the service use the logged-in user's corp, as the stored corpId
        // shows.
        assertTrue(settingApproveService.set(req(null, "s1")));
        CorpApproveToken row = approveTokenMapper.getAccessToken(bizId);
        assertEquals(corpId, row.getCorpId());
        assertEquals("s1", row.getSecret());
        String token = assertTokenOf("wwat", corpId, row.getAccessToken());
        assertExpiresInTwoHours(row.getExpireTime());

        // The same corp and secret make set return false, and the token stays the one fetched
        // first.
        assertFalse(settingApproveService.set(req(corpId, "s1")));
        assertEquals(token, approveTokenMapper.getAccessToken(bizId).getAccessToken());
        // A new secret updates the same row, found again by its id.
        assertTrue(settingApproveService.set(req(null, "s2")));
        assertEquals("s2", approveTokenMapper.selectByPrimaryKey(row.getId()).getSecret());

        // A corp named in the request takes the user's place.
        assertTrue(settingApproveService.set(req("wwother" + uid, "s2")));
        CorpApproveToken moved = approveTokenMapper.selectByPrimaryKey(row.getId());
        assertEquals("wwother" + uid, moved.getCorpId());
        // The token is fetched again, this time for the new corp.
        assertTokenOf("wwat", "wwother" + uid, moved.getAccessToken());
        // A blank secret is refused with an argument error.
        assertThrows(IllegalArgumentException.class, () -> settingApproveService.set(req(null, " ")));
    }

    @Test
    void detailMakesTheCallbackKeysWhichARenewalReplacesAndASecretKeeps() {
        GetCorpTokenCfg cfg = settingApproveService.detail();
        // The URL adds a per-biz segment, here num plus uid, and then flowStatus.json to the
        // configured prefix.
        assertEquals(callbackUrl + "num" + uid + "/flowStatus.json", cfg.getCallbackUrl());
        // Before any secret is set, detail returns no secret but has already stored a token and an
        // AES key, as the crypt row read next shows.
        assertNull(cfg.getSecret());
        CorpApproveToken row = approveTokenMapper.getCryptToken(bizId);
        assertEquals(row.getToken(), cfg.getToken());
        assertEquals(row.getAesKey(), cfg.getAeskey());

        String aesKey = settingApproveService.rndAESKey();
        String token = settingApproveService.rndToken();
        // Each renewal yields a value different from the earlier one and writes it to the crypt
        // row.
        assertNotEquals(cfg.getAeskey(), aesKey);
        assertNotEquals(cfg.getToken(), token);
        assertEquals(aesKey, approveTokenMapper.getCryptToken(bizId).getAesKey());
        assertEquals(token, approveTokenMapper.getCryptToken(bizId).getToken());

        settingApproveService.set(req(null, "s1"));
        cfg = settingApproveService.detail();
        assertEquals("s1", cfg.getSecret());
        assertEquals(corpId, cfg.getCorpId());
        // Setting the secret afterwards keeps the renewed token and key.
        assertEquals(token, cfg.getToken());
        assertEquals(aesKey, cfg.getAeskey());
    }
}
