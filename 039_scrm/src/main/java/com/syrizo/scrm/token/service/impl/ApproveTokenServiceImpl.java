/*
 * Keeps access tokens for approval records read through CorpApproveTokenMapper, and fetches a new
 * token from AccessTokenApi when the stored one is blank or expired. Two paths use it:
 * freshApproveAccessToken sweeps every record, and getAccessToken(bizId) serves a single business.
 * Both first pass the record's proxy to ServiceContext through setProxy. They then fetch with
 * getAccessToken(corpId, secret) and persist the result with updateApproveAccessToken. Each stored
 * expiry is the time of saving plus the token's expires value in seconds.
 */
package com.syrizo.scrm.token.service.impl;

import cn.mirevo.wework.sdk.api.AccessTokenApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.dal.approval.entity.CorpApproveToken;
import com.syrizo.scrm.dal.approval.mapper.CorpApproveTokenMapper;
import com.syrizo.scrm.token.service.ApproveTokenService;
import com.syrizo.scrm.token.utils.ServiceContext;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApproveTokenServiceImpl implements ApproveTokenService {

    private static final Logger log = LoggerFactory.getLogger(ApproveTokenServiceImpl.class);

    @Autowired
    private CorpApproveTokenMapper corpApproveTokenMapper;
    @Autowired
    private AccessTokenApi accessTokenApi;

    /**
     * 设置代理
     * @param token
     */
    public void setProxy(CorpApproveToken token) {
        // The proxy is put into the shared context before any remote call for this record, so the
        // call sees this record's proxy and not the previous record's.
        Proxy proxy = getProxy(token);
        log.info("setProxy, id:{}, proxy:{}", token.getId(), proxy);
        ServiceContext.getContext().setProxy(proxy);
    }

    /**
     * Builds a proxy only when both the address and the port are set; otherwise it returns null,
     * and setProxy passes that null on to the context as well.
     */
    public Proxy getProxy(CorpApproveToken token) {
        if(StringUtils.isNotBlank(token.getProxyAddress()) && token.getProxyPort() != null) {
            Proxy.Type proxyType;
            if(StringUtils.isBlank(token.getProxyType())) {
                proxyType = Proxy.Type.HTTP;
            } else {
                // The type text must match a Proxy.Type constant name exactly, such as "HTTP" or
                // "SOCKS". Any other value makes valueOf throw IllegalArgumentException.
                proxyType = Proxy.Type.valueOf(token.getProxyType());
            }
            return new Proxy(proxyType, new InetSocketAddress(token.getProxyAddress(), token.getProxyPort()));
        } else {
            return null;
        }
    }

    @Override
    public void freshApproveAccessToken() {
        long startTime = System.currentTimeMillis();
        List<CorpApproveToken> corpApproveTokens = corpApproveTokenMapper.selectAll();
        // With no records at all, the method returns at once and logs no timing.
        if (CollectionUtils.isEmpty(corpApproveTokens)) {
            return;
        }

        log.info("refresh corp_contact_token, size={}", corpApproveTokens.size());
        for (CorpApproveToken corpContactToken : corpApproveTokens) {
            // Each record is wrapped in its own try/catch, so one corp with a bad secret or proxy
            // type is logged and the sweep moves on to the rest.
            try{
                freshApproveToken(corpContactToken);
            }catch (Exception ex){
                log.error("刷新corpId:{}的accessToken发生异常:",corpContactToken.getCorpId(),ex);
            }

        }
        long endTime = System.currentTimeMillis();
        log.info("refreshApproveToken, totalTime:{}ms", endTime - startTime);
    }

    @Override
    public AccessToken getAccessToken(String corpId, String secret) {
        AccessToken accessToken = null;
        try {
            accessToken = accessTokenApi.getAccessToken(corpId, secret);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
        } catch (Exception e) {
            log.error("Failed getting accessToken, corpId:{}", corpId, e);
        }
        // Both catch branches leave accessToken null, so every failure ends here as an
        // IllegalArgumentException carrying "无效的secret". This method never returns null.
        Preconditions.checkArgument(Objects.nonNull(accessToken), "无效的secret");
        return accessToken;
    }

    @Override
    public String getAccessToken(Long bizId) {
        CorpApproveToken existRecord = corpApproveTokenMapper.getAccessToken(bizId);
        if (existRecord == null) {
            log.warn("approve token not found, bizId:{}", bizId);
            return null;
        }
        
        // The proxy is set even when the cached token is returned, so the context always reflects
        // this record after the call.
        setProxy(existRecord);
        
        Date now = new Date();
        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();
        // The cached token counts only if it is non-blank and its expiry is strictly after now. An
        // expiry equal to now triggers a refetch.
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }

        String corpSecret = existRecord.getSecret();
        String corpId = existRecord.getCorpId();
        AccessToken accessToken = getAccessToken(corpId, corpSecret);
        if (accessToken != null) {
            token = accessToken.getAccessToken();
        } else {
            token = null;
        }
        // Persists the new token by bizId. The row is looked up again inside
        // updateApproveAccessToken.
        updateApproveAccessToken(bizId, accessToken);
        return token;
    }

    @Override
    public void updateApproveAccessToken(Long bizId, AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }

        // Only the row id is taken from this lookup; the token and expiry values come from the
        // fetched AccessToken.
        CorpApproveToken contactToken = corpApproveTokenMapper.getCryptToken(bizId);
        String token = accessToken.getAccessToken();
        Date now = new Date();
        Long expires = accessToken.getExpires();
        // Expires is in seconds, and the Long arithmetic turns it into milliseconds. For example,
        // 7200 adds 7,200,000 ms, giving two hours after now.
        Date expireTime = new Date(now.getTime() + expires * 1000);
        corpApproveTokenMapper.updateAccessToken(contactToken.getId(), token, expireTime, now, null, 0, null, null);
    }

    /**
     * 按企业刷新accessToken
     *
     * @param corpApproveToken
     */
    private void freshApproveToken(CorpApproveToken corpApproveToken) {

        String corpSecret = corpApproveToken.getSecret();
        String corpId = corpApproveToken.getCorpId();
        Long bizId = corpApproveToken.getBizId();


        // A blank secret skips the record before the proxy is set or any remote call is made.
        if(StringUtils.isBlank(corpApproveToken.getSecret())){
            return;

        }

        setProxy(corpApproveToken);
        AccessToken accessToken = getAccessToken(corpId, corpSecret);
        updateApproveAccessToken(bizId, accessToken);
    }
}
