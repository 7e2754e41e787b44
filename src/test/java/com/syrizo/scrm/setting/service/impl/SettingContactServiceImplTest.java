/*
 * Tests the contacts app settings stored as one CorpContactToken row per corp. The first set
 * creates the row with the user's biz id and an access token; the same secret again returns false,
 * and a new secret replaces the token. Keys generated afterwards by rndAeskey and rndToken are
 * read back through detail with the callback URL. Login happens inside the test rather than before
 * each one; only the logout is shared.
 */
package com.syrizo.scrm.setting.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpContactTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;
import com.syrizo.scrm.setting.service.SettingContactService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The logged-in corp's contacts app settings: a first secret makes the row, a new one renews its token; then the callback keys. */
@SpringBootTest(classes = Main.class)
class SettingContactServiceImplTest {
    @Autowired SettingContactService settingContactService;
    @Autowired CorpContactTokenMapper mapper;
    @Autowired WeworkCorpMapper corpMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /**
     * Request carrying only the secret; the corp comes from the login.
     */
    static SetCorpSecretReq secret(String secret) {
        SetCorpSecretReq req = new SetCorpSecretReq();
        req.setSecret(secret);
        return req;
    }

    @Test
    void secretIsStoredWithItsTokenAndTheCallbackKeysFollow() {
        // A fresh uid per run gives a corp id and num no other run uses.
        String uid = uid();
        String corpId = "ww" + uid;
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(System.nanoTime());
        user.setBizId(System.nanoTime());
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
        WeworkCorp corp = new WeworkCorp();
        corp.setCorpId(corpId);
        corp.setNum(uid);
        corpMapper.insertSelective(corp);

        // The first secret creates the row, copying the biz id from the logged-in user.
        assertTrue(settingContactService.set(secret("c1")));
        CorpContactToken row = mapper.queryByCorpId(corpId);
        assertEquals("c1", row.getSecret());
        assertEquals(user.getBizId(), row.getBizId());
        // Kept to show that the next secret produces a different token.
        String first = assertTokenOf("wwat", corpId, row.getAccessToken());
        assertFalse(settingContactService.set(secret("c1")));

        // A new secret renews the access token with a two-hour expiry and errCode 0.
        assertTrue(settingContactService.set(secret("c2")));
        row = mapper.queryByCorpId(corpId);
        assertEquals("c2", row.getSecret());
        assertNotEquals(first, assertTokenOf("wwat", corpId, row.getAccessToken()));
        assertExpiresInTwoHours(row.getExpireTime());
        assertEquals(0, row.getErrCode());

        // Keys generated after the secret land in the same row. detail returns them with the
        // stored secret; the aes key is 43 characters.
        String aesKey = settingContactService.rndAeskey();
        String token = settingContactService.rndToken();
        GetCorpTokenCfg cfg = settingContactService.detail();
        assertEquals("http://127.0.0.1:8080/contact/" + uid, cfg.getCallbackUrl());
        assertEquals("c2", cfg.getSecret());
        assertEquals(aesKey, cfg.getAeskey());
        assertEquals(token, cfg.getToken());
        assertEquals(43, aesKey.length());
    }
}
