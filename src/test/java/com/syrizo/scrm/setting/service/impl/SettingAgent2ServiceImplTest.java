/*
 * Tests the service that stores a biz's second self-built app as an AgentToken row keyed by biz
 * id. detail reports the callback URL and keys, and rndAeskey and rndToken regenerate those keys.
 * set checks the request's corp id against the biz's WeworkCorp row before writing the app. The
 * logged-in user carries only a biz id, so the corp is always taken from the row that corp()
 * inserts. One test stores the plain corp id as authCorpId; the other stores the open corp id
 * fetched through CustomizedApi, which needs a provider token. set returns true when it writes and
 * false when identical values are sent again.
 */
package com.syrizo.scrm.setting.service.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.uid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.api.CustomizedApi;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiProviderToken;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiProviderTokenMapper;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.setting.dto.req.SetAgentSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetAgentTokenCfg;
import com.syrizo.scrm.setting.service.SettingAgent2Service;
import com.syrizo.scrm.token.service.ProviderTokenService;
import com.syrizo.scrm.token.utils.TokenGen;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** The second self-built app of the logged-in biz: its corp id must be the authorized corp's (plain, or as its open corp id). */
@SpringBootTest(classes = Main.class)
class SettingAgent2ServiceImplTest {
    @Autowired SettingAgent2Service settingAgent2Service;
    @Autowired AgentTokenMapper mapper;
    @Autowired WeworkCorpMapper corpMapper;
    @Autowired QyapiProviderTokenMapper providerMapper;
    @Autowired ProviderTokenService providerTokenService;
    @Autowired CustomizedApi customizedApi;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    /**
     * Corp id under which the provider token row is looked up, or created if absent, before asking
     * for an open corp id.
     */
    @Value("${qyapi.corp.id}") String providerCorpId;

    /**
     * One uid serves as both the corp id suffix and the corp row's num. The num is what ends the
     * callback URL that detail reports.
     */
    final String uid = uid();
    final String corpId = "ww" + uid;
    final long bizId = System.nanoTime();

    @BeforeEach
    void login() {
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(System.nanoTime());
        user.setBizId(bizId);
        // No corp id is set on this user, so the service has to reach the corp through bizId
        // alone.
        TestLogin.login(redisTemplate, prefix, user);
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /**
     * Inserts an authorized (isAuth 1) WeworkCorp row for this biz and the test's corp id with the
     * given authCorpId. It returns the row so a test can later flip isAuth and update it.
     */
    WeworkCorp corp(String authCorpId) {
        WeworkCorp corp = new WeworkCorp();
        corp.setBizId(bizId);
        corp.setCorpId(corpId);
        corp.setNum(uid);
        corp.setIsAuth(1);
        corp.setAuthCorpId(authCorpId);
        corpMapper.insertSelective(corp);
        return corp;
    }

    /**
     * The agent id is fixed at 1000004; corp id, secret, token and aes key vary per call.
     */
    static SetAgentSecretReq req(String corpId, String secret, String token, String aesKey) {
        SetAgentSecretReq req = new SetAgentSecretReq();
        req.setCorpId(corpId);
        req.setAgentId(1000004);
        req.setSecret(secret);
        req.setToken(token);
        req.setAeskey(aesKey);
        return req;
    }

    /**
     * Runs set, expects an IllegalArgumentException, and returns its message for comparison.
     */
    String refusal(SetAgentSecretReq req) {
        return assertThrows(IllegalArgumentException.class, () -> settingAgent2Service.set(req)).getMessage();
    }

    @Test
    void appOfThePlainAuthorizedCorpIsStoredWithItsKeys() {
        corp(corpId);
        // Before any set: the callback URL ends in the uid and the corp id is null. rndAeskey
        // returns a 43-character key, and still no AgentToken row exists, so neither detail nor
        // rndAeskey creates one.
        GetAgentTokenCfg cfg = settingAgent2Service.detail();
        assertEquals("http://127.0.0.1:8080/agent2/" + uid, cfg.getCallbackUrl());
        assertNull(cfg.getCorpId());
        assertEquals(43, settingAgent2Service.rndAeskey().length());
        assertNull(mapper.queryByBizId(bizId));

        // A different ww-prefixed corp id is refused with the mismatch message, and nothing is
        // stored.
        assertEquals("企业corpId不正确", refusal(req("wwother" + uid, "s1", cfg.getToken(), cfg.getAeskey())));
        assertNull(mapper.queryByBizId(bizId));
        // The first valid set writes and returns true; the identical repeat returns false.
        assertTrue(settingAgent2Service.set(req(corpId, "s1", cfg.getToken(), cfg.getAeskey())));
        assertFalse(settingAgent2Service.set(req(corpId, "s1", cfg.getToken(), cfg.getAeskey())));
        AgentToken row = mapper.queryByBizId(bizId);
        assertEquals(corpId, row.getCorpId());
        assertEquals(1000004, row.getAgentId());
        assertEquals(cfg.getToken(), row.getToken());
        assertEquals(cfg.getAeskey(), row.getAesKey());
        // The returned value is kept as first, to show later that a new secret produces a
        // different access token.
        String first = assertTokenOf("wwat", corpId, row.getAccessToken());

        // Changing only the secret to s2 counts as a change. It writes a new access token with a
        // two-hour expiry and errCode 0.
        assertTrue(settingAgent2Service.set(req(corpId, "s2", cfg.getToken(), cfg.getAeskey())));
        row = mapper.queryByBizId(bizId);
        assertEquals("s2", row.getSecret());
        assertTrue(!first.equals(row.getAccessToken()));
        assertExpiresInTwoHours(row.getExpireTime());
        assertEquals(0, row.getErrCode());
        // rndToken called after set updates the existing row, since the following detail returns
        // that token along with the stored corp id and secret.
        String token = settingAgent2Service.rndToken();
        GetAgentTokenCfg again = settingAgent2Service.detail();
        assertEquals(corpId, again.getCorpId());
        assertEquals("s2", again.getSecret());
        assertEquals(token, again.getToken());
    }

    @Test
    void encryptedAuthCorpIdIsMatchedThroughTheOpenCorpId() {
        // Ensures a provider token row with a non-blank provider secret exists so
        // providerTokenService can issue a provider token. An existing row keeps its values and
        // only gets a blank secret filled in.
        QyapiProviderToken provider = providerMapper.getAccessToken(providerCorpId);
        if (provider == null) {
            provider = new QyapiProviderToken();
            provider.setCorpId(providerCorpId);
            provider.setToken(TokenGen.getRandomToken());
            provider.setAesKey(TokenGen.getRandomAESKey());
            provider.setProviderSecret("provider-secret");
            providerMapper.insertSelective(provider);
        } else if (StringUtils.isBlank(provider.getProviderSecret())) {
            provider.setProviderSecret("provider-secret");
            providerMapper.updateByPrimaryKeySelective(provider);
        }
        // The open corp id must start with "wp". Stored as authCorpId, it means set has to relate
        // the plain ww corp id to it before accepting.
        String openCorpId = customizedApi.getOpenCorpId(providerTokenService.getProviderToken(), corpId);
        assertTrue(openCorpId.startsWith("wp"));
        WeworkCorp corp = corp(openCorpId);

        // A wrong ww id gets the mismatch message. An id without the ww prefix gets a different
        // message, so the prefix is checked separately.
        assertEquals("企业corpId不正确", refusal(req("wwother" + uid, "s1", "t", "k")));
        assertEquals("corpId参数无效", refusal(req("xx" + uid, "s1", "t", "k")));
        assertTrue(settingAgent2Service.set(req(corpId, "s1", "t", "k")));
        assertEquals("s1", mapper.queryByBizId(bizId).getSecret());

        // Withdrawing authorization (isAuth 0) makes set refuse with its own message, and the
        // stored secret stays s1.
        corp.setIsAuth(0);
        corpMapper.updateByPrimaryKeySelective(corp);
        assertEquals("该企业已取消授权", refusal(req(corpId, "s2", "t", "k")));
        assertEquals("s1", mapper.queryByBizId(bizId).getSecret());
    }
}
