/*
 * Returns a cached suite access token for a corp from corp_suite_token. The token is renewed
 * through SuiteApi when the stored token is blank, has no expiry or has expired. Both public token
 * lookups find the row, by corpId or by authCorpId, each with the configured suiteId. They then
 * share one private method. That method checks the expiry, gets a suite token from
 * ProviderTokenService, exchanges it with the row's permanent code for a corp token and writes the
 * new token back. The agent id lookups read the same row without touching tokens.
 */
package com.syrizo.scrm.token.service.impl;

import cn.mirevo.wework.sdk.api.SuiteApi;
import cn.mirevo.wework.sdk.entity.suite.CorpToken;

import com.syrizo.scrm.dal.accesstoken.entity.CorpSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpSuiteTokenMapper;
import com.syrizo.scrm.token.service.ProviderTokenService;
import com.syrizo.scrm.token.service.SuiteTokenService;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 套件token相关
 *
 */
@Service
@Deprecated
public class SuiteTokenServiceImpl implements SuiteTokenService {

    private static final Logger log = LoggerFactory.getLogger(SuiteTokenServiceImpl.class);

    /**
     * Configured suite id used by every lookup except the two-argument getSuiteAgentId, whose
     * parameter shadows this field.
     */
    @Value("${qyapi.suite.id}")
    private String suiteId;

    @Autowired
    private SuiteApi suiteApi;

    @Autowired
    private CorpSuiteTokenMapper corpSuiteTokenMapper;
    @Autowired
    private ProviderTokenService providerTokenService;

    @Override
    public String getSuiteAccessToken(String corpId) {
        CorpSuiteToken corpSuiteToken = corpSuiteTokenMapper.getAccessToken(corpId, suiteId);
        if (corpSuiteToken == null) {
            log.warn("corp_suite_token not found, corpId:{}, suiteId:{}", corpId, suiteId);
            return null;
        }

        return getSuiteAccessToken(corpSuiteToken);
    }

    /**
     * A stored token is reused only while expireTime is strictly after now; an expiry equal to now
     * counts as expired. On renewal, a missing suite token or a failed getCorpToken call returns
     * null and leaves the row as it is.
     */
    private String getSuiteAccessToken(CorpSuiteToken corpSuiteToken) {
        Date now = new Date();
        String token = corpSuiteToken.getAccessToken();
        Date expireTime = corpSuiteToken.getExpireTime();

        // 判断是否过期
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            // 未过期
            return token;
        }

        // 已过期，重新获取
        String permanentCode = corpSuiteToken.getPermanentCode();

        String suiteAccessToken = providerTokenService.getSuiteAccessToken(suiteId);
        if (StringUtils.isEmpty(suiteAccessToken)) {
            return null;
        }
        String authCorpId = corpSuiteToken.getAuthCorpId();
        CorpToken corpToken = null;
        try {
            corpToken = suiteApi.getCorpToken(suiteAccessToken, authCorpId, permanentCode);
        } catch (Exception e) {
            log.error("获取corpTokenError: param{}", authCorpId, e);
        }
        // 判空
        if (Objects.isNull(corpToken)){
            return null;
        }
        // 更新
        token = corpToken.getAccessToken();
        Long expires = corpToken.getExpires();
        // With expires = 7200, the new expiry is now + 7,200,000 ms.
        expireTime = new Date(now.getTime() + expires * 1000);

        // A new object that carries only id, token, expiry and update time is passed to
        // updateByPrimaryKeySelective. The permanent code and agent id are not set on it.
        CorpSuiteToken corpSuiteToken1 = new CorpSuiteToken();
        corpSuiteToken1.setId(corpSuiteToken.getId());
        corpSuiteToken1.setAccessToken(token);
        corpSuiteToken1.setExpireTime(expireTime);
        corpSuiteToken1.setUpdateTime(now);
        corpSuiteTokenMapper.updateByPrimaryKeySelective(corpSuiteToken1);

        return token;
    }

    @Override
    public String getSuiteAccessTokenByAuthCorpId(String authCorpId) {
        CorpSuiteToken corpSuiteToken = corpSuiteTokenMapper.getAccessTokenByAuthCorpId(authCorpId, suiteId);
        if (corpSuiteToken == null) {
            log.warn("corp_suite_token not found, authCorpId:{}, suiteId:{}", authCorpId, suiteId);
            return null;
        }

        return getSuiteAccessToken(corpSuiteToken);
    }

    @Override
    public Integer getSuiteAgentId(String corpId) {
        return getSuiteAgentId(suiteId, corpId);
    }

    /**
     * Reads the agent id from the row matched by corpId and the given suiteId. Returns null when
     * no such row exists.
     */
    @Override
    public Integer getSuiteAgentId(String suiteId, String corpId) {
        CorpSuiteToken corpSuiteToken = corpSuiteTokenMapper.getAccessToken(corpId, suiteId);
        if (corpSuiteToken == null) {
            log.warn("corp_suite_token not found, corpId:{}, suiteId:{}", corpId, suiteId);
            return null;
        }

        return corpSuiteToken.getAgentId();
    }
}
