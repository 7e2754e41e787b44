/*
 * Tests the first self-built app settings of the logged-in corp, held in one CorpAgentToken row
 * per corp id. detail needs a WeworkCorp row for the corp and returns the callback URL with a
 * token and aes key. setAgentId records the agent and app id, marking the row with errCode -1
 * until a secret comes. set stores the secret with an access token, and rndAeskey and rndToken
 * replace the callback keys in place. Switching to another agent id clears the secret and access
 * token but keeps the callback keys.
 */
package com.syrizo.scrm.setting.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.setting.dto.req.SetAgentSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetAgentTokenCfg;
import com.syrizo.scrm.setting.service.SettingAgentService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The logged-in corp's self-built app settings: callback keys, the app, and a secret checked against WeChat Work. */
@SpringBootTest(classes = Main.class)
class SettingAgentServiceImplTest {
    @Autowired SettingAgentService settingAgentService;
    @Autowired CorpAgentTokenMapper mapper;
    @Autowired WeworkCorpMapper corpMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * The uid also becomes the corp row's num, which ends the callback URL.
     */
    final String uid = uid();
    final String corpId = "ww" + uid;

    @BeforeEach
    void login() {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(System.nanoTime());
        user.setBizId(System.nanoTime());
        user.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, user);
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /**
     * Only agent id and secret go in the request; the corp comes from the login set up before each
     * test.
     */
    SetAgentSecretReq req(Integer agentId, String secret) {
        SetAgentSecretReq req = new SetAgentSecretReq();
        req.setAgentId(agentId);
        req.setSecret(secret);
        return req;
    }

    @Test
    void detailMakesTheCallbackKeysAndSetStoresACheckedSecret() {
        // A minimal corp row with only corp id and num is enough for detail to work.
        WeworkCorp corp = new WeworkCorp();
        corp.setCorpId(corpId);
        corp.setNum(uid);
        corpMapper.insertSelective(corp);
        // First detail: a 32-character token and a 43-character aes key, and no secret yet.
        GetAgentTokenCfg cfg = settingAgentService.detail();
        assertEquals("http://127.0.0.1:8080/agent/" + uid, cfg.getCallbackUrl());
        assertEquals(32, cfg.getToken().length());
        assertEquals(43, cfg.getAeskey().length());
        assertNull(cfg.getSecret());

        // setAgentId persists the row with the token from detail, errCode -1 and an errBizMsg that
        // stands until a secret is set.
        settingAgentService.setAgentId(1000002, "app" + uid);
        CorpAgentToken row = mapper.queryByCorpId(corpId);
        assertEquals(cfg.getToken(), row.getToken());
        assertEquals("app" + uid, row.getAppid());
        assertEquals(-1, row.getErrCode());
        assertEquals("未设置secret", row.getErrBizMsg());

        // A secret accepted by set clears the error state: errCode 0 and a null errBizMsg. The
        // same secret again returns false.
        assertTrue(settingAgentService.set(req(1000002, "s1")));
        row = mapper.queryByCorpId(corpId);
        assertEquals("s1", row.getSecret());
        assertTokenOf("wwat", corpId, row.getAccessToken());
        assertExpiresInTwoHours(row.getExpireTime());
        assertEquals(0, row.getErrCode());
        assertNull(row.getErrBizMsg());
        assertFalse(settingAgentService.set(req(1000002, "s1")));
        // The later detail shows the secret, agent id and app id, and keeps the aes key from the
        // first call, so existing keys are not regenerated.
        GetAgentTokenCfg again = settingAgentService.detail();
        assertEquals("s1", again.getSecret());
        assertEquals(1000002, again.getAgentId());
        assertEquals("app" + uid, again.getAppId());
        assertEquals(cfg.getAeskey(), again.getAeskey());

        // another app: its secret and tokens are gone until set again
        settingAgentService.setAgentId(1000003, "app" + uid);
        // The new agent id drops secret and access token and puts errCode back to -1, but the
        // callback token survives.
        row = mapper.queryByCorpId(corpId);
        assertEquals(1000003, row.getAgentId());
        assertNull(row.getSecret());
        assertNull(row.getAccessToken());
        assertEquals(-1, row.getErrCode());
        assertEquals(cfg.getToken(), row.getToken());

        // rndAeskey returns a key different from the original and stores it. rndToken's value is
        // stored in the same row.
        String aesKey = settingAgentService.rndAeskey();
        String token = settingAgentService.rndToken();
        assertNotEquals(cfg.getAeskey(), aesKey);
        row = mapper.queryByCorpId(corpId);
        assertEquals(aesKey, row.getAesKey());
        assertEquals(token, row.getToken());
    }

    @Test
    void emptySecretAndUnknownCorpAreRefused() {
        // An empty secret is refused before any corp lookup. detail without a corp row is refused,
        // and neither call leaves a token row behind.
        assertEquals("secret为空", assertThrows(IllegalArgumentException.class, () -> settingAgentService.set(req(1, ""))).getMessage());
        assertEquals("corp为空", assertThrows(IllegalArgumentException.class, () -> settingAgentService.detail()).getMessage());
        assertNull(mapper.queryByCorpId(corpId));
    }
}
