/*
 * Provides the external pay access token for a corpId. It reuses the stored token while that token
 * is non-blank and its expiry lies after now. Otherwise it fetches a new token with the stored
 * secret through AccessTokenApi and saves it by the record's bizId. Control runs from the public
 * getter to the private fetch and then to the private update. Fetch failures surface as an
 * IllegalArgumentException instead of a null token.
 */
package com.syrizo.scrm.token.service.impl;

import cn.mirevo.wework.sdk.api.AccessTokenApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalPayToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalPayTokenMapper;
import com.syrizo.scrm.token.service.ExternalPayTokenService;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 外部支付令牌
 * </p>
 *
 */
@Service
public class ExternalPayServiceImpl implements ExternalPayTokenService {

    private static final Logger log = LoggerFactory.getLogger(ExternalPayServiceImpl.class);

    @Resource
    private AccessTokenApi accessTokenApi;
    @Resource
    private CorpExternalPayTokenMapper externalPayTokenMapper;


    @Override
    public String getAccessToken(String corpId) {
        // A missing record returns null after a warning, with no remote call.
        CorpExternalPayToken existRecord = externalPayTokenMapper.getAccessToken(corpId);
        if (existRecord == null) {
            log.warn("approve token not found, corpId:{}", corpId);
            return null;
        }
        Date now = new Date();
        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }

        String corpSecret = existRecord.getSecret();
        // Calls the private two-argument overload, which throws IllegalArgumentException instead
        // of returning null. The null branch below therefore only handles a null value from the
        // API itself.
        AccessToken accessToken = getAccessToken(corpId, corpSecret);
        if (accessToken != null) {
            token = accessToken.getAccessToken();
        } else {
            token = null;
        }
        // The update looks the row up again by the bizId of the record just read, then writes to
        // that row's id.
        updateApproveAccessToken(existRecord.getBizId(), accessToken);
        return token;
    }

    private AccessToken getAccessToken(String corpId, String secret) {
        AccessToken accessToken = null;
        try {
            accessToken = accessTokenApi.getAccessToken(corpId, secret);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
        } catch (Exception e) {
            log.error("Failed getting accessToken, corpId:{}", corpId, e);
        }
        // Both catch branches leave accessToken null, so any API failure ends as
        // IllegalArgumentException with the message "无效的secret".
        Preconditions.checkArgument(Objects.nonNull(accessToken), "无效的secret");
        return accessToken;
    }

    private void updateApproveAccessToken(Long bizId, AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }

        CorpExternalPayToken corpExternalPayToken = externalPayTokenMapper.getCryptToken(bizId);
        String token = accessToken.getAccessToken();
        Date now = new Date();
        Long expires = accessToken.getExpires();
        // Seconds are converted to milliseconds in Long arithmetic; for example, 7200 sets the
        // expiry two hours after now.
        Date expireTime = new Date(now.getTime() + expires * 1000);
        externalPayTokenMapper.updateAccessToken(corpExternalPayToken.getId(), token, expireTime, now, null, 0, null, null);
    }
}
