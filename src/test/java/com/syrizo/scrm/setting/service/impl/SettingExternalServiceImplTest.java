/*
 * Tests the customer contact app settings stored as a CorpExternalContactToken row per corp.
 * detail runs first and yields the callback URL and keys. set then adds the secret and access
 * token to the row holding those keys, returning false for an identical repeat. rndToken later
 * replaces only the token and leaves the aes key as it was.
 */
package com.syrizo.scrm.setting.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;
import com.syrizo.scrm.setting.service.SettingExternalService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The logged-in corp's customer contact app settings: detail makes the callback keys, set adds the checked secret to that row. */
@SpringBootTest(classes = Main.class)
class SettingExternalServiceImplTest {
    @Autowired SettingExternalService settingExternalService;
    @Autowired CorpExternalContactTokenMapper mapper;
    @Autowired WeworkCorpMapper corpMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    @Test
    void detailMakesTheKeysAndSetAddsTheSecret() {
        // Fresh uid per run; it becomes the corp id suffix and the num that ends the callback URL.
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

        // Before any secret: a 32-character token and a null secret.
        GetCorpTokenCfg cfg = settingExternalService.detail();
        assertEquals("http://127.0.0.1:8080/external/" + uid, cfg.getCallbackUrl());
        assertEquals(32, cfg.getToken().length());
        assertNull(cfg.getSecret());

        SetCorpSecretReq req = new SetCorpSecretReq();
        req.setSecret("e1");
        // The same request object twice: the first writes, the second changes nothing and returns
        // false.
        assertTrue(settingExternalService.set(req));
        assertFalse(settingExternalService.set(req));
        CorpExternalContactToken row = mapper.queryByCorpId(corpId);
        assertEquals("e1", row.getSecret());
        assertTokenOf("wwat", corpId, row.getAccessToken());
        assertExpiresInTwoHours(row.getExpireTime());
        // The row still holds the token and aes key from detail, so set fills in the existing keys
        // rather than generating new ones.
        assertEquals(cfg.getToken(), row.getToken());
        assertEquals(cfg.getAeskey(), row.getAesKey());

        // The new token differs, is what detail now returns, and leaves the stored aes key
        // untouched.
        String token = settingExternalService.rndToken();
        assertNotEquals(cfg.getToken(), token);
        assertEquals(token, settingExternalService.detail().getToken());
        assertEquals(cfg.getAeskey(), mapper.queryByCorpId(corpId).getAesKey());
    }
}
