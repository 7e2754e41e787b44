/*
 * Caches provider and suite access tokens in database rows, and fetches new ones from the remote
 * API only when the stored token is blank, has no expiry, or has expired. Each getter reads the
 * row by its key and returns the cached token if it is still valid. Otherwise it requests a new
 * one with the credentials stored on that same row, then writes the token, expiry and update time
 * back by primary key. A suite token refresh needs the ticket that setSuiteTicket stores, so that
 * suite's ticket must be saved first.
 */
package com.syrizo.scrm.token.service.impl;

import cn.mirevo.wework.sdk.api.ProviderApi;
import cn.mirevo.wework.sdk.api.SuiteApi;
import cn.mirevo.wework.sdk.callback.suite.auth.SuiteTicket;
import cn.mirevo.wework.sdk.entity.provider.ProviderToken;
import cn.mirevo.wework.sdk.entity.suite.SuiteToken;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.syrizo.scrm.dal.accesstoken.entity.QyapiProviderToken;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiProviderTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiSuiteTokenMapper;
import com.syrizo.scrm.token.service.ProviderTokenService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * service接口实现类
 */
@Service
public class ProviderTokenServiceImpl implements ProviderTokenService {
    private static final Logger log = LoggerFactory.getLogger(ProviderTokenServiceImpl.class);

    /**
     * Default corp ID for the no-argument getProviderToken; it is also the value written into the
     * error logs of getSuiteAccessToken.
     */
    @Value("${qyapi.corp.id}")
    private String corpId;
    @Value("${qyapi.suite.id}")
    private String suiteId;

    @Autowired
    private SuiteApi suiteApi;
    @Autowired
    private ProviderApi providerApi;
    // 服务商 access_token
    @Autowired
    private QyapiProviderTokenMapper qyapiProviderTokenMapper;

    // 应用 access_token
    @Autowired
    private QyapiSuiteTokenMapper qyapiSuiteTokenMapper;

    @Override
    public String getProviderToken() {
        return getProviderToken(corpId);
    }

    @Override
    public String getProviderToken(String corpId) {
        QyapiProviderToken existRecord = qyapiProviderTokenMapper.getAccessToken(corpId);
        // Without a stored row there is no provider secret to request a token with, so null is
        // returned and no row is created here.
        if(existRecord == null){
            log.warn("qyapi_provider_token not found, corpId:{}", corpId);
            return null;
        }

        Date now = new Date();

        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();

        // 在有效期内，直接返回
        if(StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)){
            return token;
        }

        // 获取新token
        String corpSecret = existRecord.getProviderSecret();
        ProviderToken accessToken = providerApi.getProviderToken(corpId, corpSecret);

        token = accessToken.getProviderAccessToken();
        Long expires = accessToken.getExpires();
        // expires is in seconds and is added to the time taken before the remote call, e.g. 7200
        // gives now plus 7,200,000 ms.
        expireTime = new Date(now.getTime() + expires * 1000);

        // 更新到数据库
        QyapiProviderToken qyapiProviderToken = new QyapiProviderToken();
        // Only the id and the changed fields are set, so the selective update by primary key
        // leaves the stored secret and other columns as they were.
        qyapiProviderToken.setId(existRecord.getId());
        qyapiProviderToken.setAccessToken(token);
        qyapiProviderToken.setExpireTime(expireTime);
        qyapiProviderToken.setUpdateTime(now);
        qyapiProviderTokenMapper.updateByPrimaryKeySelective(qyapiProviderToken);

        return token;
    }

    @Override
    public String getSuiteId() {
        return suiteId;
    }

    @Override
    public String getSuiteAccessToken() {
        return getSuiteAccessToken(suiteId);
    }

    @Override
    public String getSuiteAccessToken(String suiteId) {
        // Returns null when no row exists, because the secret and the ticket needed for the
        // request live only on this row.
        QyapiSuiteToken existRecord = qyapiSuiteTokenMapper.getAccessToken(suiteId);
        if(existRecord == null){
            log.warn("Suite not found, suiteId:{}", suiteId);
            return null;
        }

        Date now = new Date();

        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getAccessTokenExpireTime();

        // 在有效期内，直接返回
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }

        // 获取ticket
        String suiteTicket = existRecord.getSuiteTicket();

        // 获取新token
        String suiteSecret = existRecord.getSuiteSecret();

        // Either kind of remote failure is logged and turned into null, leaving the cached token
        // and expiry unchanged.
        SuiteToken suiteToken = null;
        try {
            suiteToken = suiteApi.getSuiteToken(suiteId, suiteSecret, suiteTicket);
        } catch (WeworkException e) {
            log.error("get suiteToken with weworkException,corpId={}", corpId, e);
            return null;
        } catch (Exception e) {
            log.error("get CorpSuiteToken with error,corpId={}", corpId, e);
            return null;
        }

        token = suiteToken.getSuiteAccessToken();
        Long expires = suiteToken.getExpires();
        expireTime = new Date(now.getTime() + expires * 1000);

        // 更新到数据库
        QyapiSuiteToken qyapiSuiteToken = new QyapiSuiteToken();
        // As with the provider row, setting only these fields keeps the stored ticket and secret
        // intact.
        qyapiSuiteToken.setId(existRecord.getId());
        qyapiSuiteToken.setAccessToken(token);
        qyapiSuiteToken.setAccessTokenExpireTime(expireTime);
        qyapiSuiteToken.setUpdateTime(now);
        qyapiSuiteTokenMapper.updateByPrimaryKeySelective(qyapiSuiteToken);
        
        return token;
    }

    @Override
    public void setSuiteTicket(SuiteTicket suiteTicket) {
        String suiteId = suiteTicket.getSuiteId();
        String ticket = suiteTicket.getSuiteTicket();
        // The callback timestamp is in seconds, so it is multiplied by 1000 for Date; for example,
        // 1700000000 becomes 1700000000000 ms.
        Long timestamp = suiteTicket.getTimestamp();  // 秒

        Date suiteTicketUpdateTime = new Date(timestamp * 1000);

        QyapiSuiteToken suiteToken = qyapiSuiteTokenMapper.getAccessToken(suiteId);
        // The first ticket for a suite inserts the row that getSuiteAccessToken later requires,
        // with the callback timestamp as the ticket time.
        if(suiteToken == null){
            log.info("save suite_ticket, suiteId:{}, suiteTicket:{}", suiteId, ticket);

            QyapiSuiteToken qyapiSuiteToken = new QyapiSuiteToken();
            qyapiSuiteToken.setSuiteId(suiteId);
            qyapiSuiteToken.setSuiteTicket(ticket);
            qyapiSuiteToken.setSuiteTicketUpdateTime(suiteTicketUpdateTime);

            qyapiSuiteToken.setCreateTime(new Date());
            qyapiSuiteToken.setUpdateTime(new Date());
            qyapiSuiteTokenMapper.insertSelective(qyapiSuiteToken);

        } else {
            log.info("update suite_ticket, suiteId:{}, suiteTicket:{}", suiteId, ticket);

            QyapiSuiteToken qyapiSuiteToken = new QyapiSuiteToken();
            // An existing row gets the new ticket by id, with the current local time as the ticket
            // time; its token fields are not touched.
            qyapiSuiteToken.setId(suiteToken.getId());
            qyapiSuiteToken.setSuiteTicket(ticket);
            qyapiSuiteToken.setSuiteTicketUpdateTime(new Date());

            qyapiSuiteToken.setUpdateTime(new Date());
            qyapiSuiteTokenMapper.updateByPrimaryKeySelective(qyapiSuiteToken);
        }
    }
}
