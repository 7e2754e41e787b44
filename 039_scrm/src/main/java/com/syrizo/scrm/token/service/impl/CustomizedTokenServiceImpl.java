/*
 * Serves access tokens, jsapi tickets and agent tickets from the per-corp record of the
 * application named by the qyapi.customized.id property, and reads or sets that record's dev
 * status by bizId. Each ticket getter reuses its stored ticket while the ticket's own expiry lies
 * in the future. Otherwise it obtains an access token through getAgentAccessToken, calls JsSdkApi
 * with it, and writes back only the new ticket, its expiry and the update time. The access token
 * is refreshed from the record's permanent code through AccessTokenApi. A missing record, or one
 * whose isAuth is 0, yields null from every token and ticket getter.
 */
package com.syrizo.scrm.token.service.impl;

import cn.mirevo.wework.sdk.api.AccessTokenApi;
import cn.mirevo.wework.sdk.api.JsSdkApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.entity.Ticket;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CustomizedTokenServiceImpl
        implements CustomizedTokenService, com.syrizo.scrm.common.service.CustomizedTokenService {

    private static final Logger log = LoggerFactory.getLogger(CustomizedTokenServiceImpl.class);

    @Autowired
    private JsSdkApi jsSdkApi;
    @Autowired
    private AccessTokenApi accessTokenApi;
    @Autowired
    private CorpCustomizedTokenMapper corpCustomizedTokenMapper;
    /**
     * Every mapper query passes this id alongside corpId or bizId, so all reads and writes are
     * limited to this one application's rows.
     */
    @Value("${qyapi.customized.id}")
    private String customizedId;

    @Override
    public Integer getAgentId(String corpId) {
        return  corpCustomizedTokenMapper.getAgentId(corpId, customizedId);
    }

    @Override
    public String getJsapiTicket(String corpId) {
        log.info("get customized jsapi ticket, corpId={}", corpId);
        CorpCustomizedToken existRecord = corpCustomizedTokenMapper.getJsapiTicket(corpId, customizedId);
        // A record with isAuth 0 is treated like a missing one: a warning is logged and null is
        // returned.
        if (existRecord == null || existRecord.getIsAuth() == 0) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            return null;
        }

        Date now = new Date();
        String jsapiTicket = existRecord.getJsapiTicket();
        Date expireTime = existRecord.getJsapiTicketExpireTime();
        if (StringUtils.isNotBlank(jsapiTicket) && expireTime != null && expireTime.after(now)) {
            return jsapiTicket;
        }

        // This may itself come from the cache or trigger a token refresh. A blank result means the
        // corp is not authorized or the fetch failed.
        String accessToken = getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("未获取到有效的access_token，无法获取jsapi_ticket");
            return null;
        }

        Ticket ticket = null;
        // On failure the method returns null without touching the stored ticket, so the next call
        // tries again.
        try {
            ticket = jsSdkApi.getJsapiTicket(accessToken);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId, e);
            return null;
        } catch (Exception e) {
            log.error("获取jsapi_ticket失败, corpId:{}", corpId, e);
            return null;
        }
        jsapiTicket = ticket.getTicket();
        int expires = ticket.getExpires();
        // 1000L forces long multiplication of the int seconds, so for example 7200 becomes
        // 7,200,000 ms with no int overflow.
        expireTime = new Date(now.getTime() + expires * 1000L);
        // A fresh entity carrying only the id, ticket, expiry and update time means the selective
        // update leaves every other column, including the access token, as it was.
        CorpCustomizedToken corpCustomizedToken = new CorpCustomizedToken();
        corpCustomizedToken.setId(existRecord.getId());
        corpCustomizedToken.setJsapiTicket(jsapiTicket);
        corpCustomizedToken.setJsapiTicketExpireTime(expireTime);
        corpCustomizedToken.setUpdateTime(now);
        corpCustomizedTokenMapper.updateByPrimaryKeySelective(corpCustomizedToken);

        return jsapiTicket;
    }

    /**
     * Same flow as getJsapiTicket, but using the agent ticket columns and JsSdkApi.getAgentTicket.
     */
    @Override
    public String getAgentTicket(String corpId) {
        log.info("get customized ticket, corpId={}", corpId);
        CorpCustomizedToken existRecord = corpCustomizedTokenMapper.getAgentTicket(corpId, customizedId);
        if (existRecord == null || existRecord.getIsAuth() == 0) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            return null;
        }

        Date now = new Date();
        String agentTicket = existRecord.getAgentTicket();
        Date expireTime = existRecord.getAgentTicketExpireTime();
        // Uses the agent ticket's own expiry, which is separate from the jsapi ticket's and the
        // access token's.
        if (StringUtils.isNotBlank(agentTicket) && expireTime != null && expireTime.after(now)) {
            return agentTicket;
        }

        String accessToken = getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("未获取到有效的access_token，无法获取agent_ticket");
            return null;
        }

        Ticket ticket = null;
        try {
            ticket = jsSdkApi.getAgentTicket(accessToken);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId, e);
            return null;
        } catch (Exception e) {
            log.error("获取agent_ticket失败, corpId:{}", corpId, e);
            return null;
        }
        agentTicket = ticket.getTicket();
        int expires = ticket.getExpires();
        // Expiry is counted from the time read before the remote call, so it can fall slightly
        // earlier than the true expiry.
        expireTime = new Date(now.getTime() + expires * 1000L);
        CorpCustomizedToken corpCustomizedToken = new CorpCustomizedToken();
        corpCustomizedToken.setId(existRecord.getId());
        corpCustomizedToken.setAgentTicket(agentTicket);
        corpCustomizedToken.setAgentTicketExpireTime(expireTime);
        corpCustomizedToken.setUpdateTime(now);
        corpCustomizedTokenMapper.updateByPrimaryKeySelective(corpCustomizedToken);

        return agentTicket;
    }

    @Override
    public String getAgentAccessToken(String corpId) {
        log.info("get customized access token, corpId={}", corpId);
        CorpCustomizedToken existRecord = corpCustomizedTokenMapper.getAccessToken(corpId, customizedId);
        // The authorization check here also guards both ticket getters, since they obtain their
        // access token through this method.
        if (existRecord == null || existRecord.getIsAuth() == 0) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            return null;
        }

        return getAccessToken(corpId, existRecord);
    }

    /**
     * The record's permanent code is sent as the secret in the token request. Any API error
     * returns null instead of throwing.
     */
    private String getAccessToken(String corpId, CorpCustomizedToken existRecord){
        Date now = new Date();
        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();
        // Same validity test as the tickets: a non-blank token whose expiry is strictly after now.
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }
        String corpSecret = existRecord.getPermanentCode();
        AccessToken accessToken = null;
        try {
            log.info("getAgentToken with corpId={}",corpId);
            accessToken = accessTokenApi.getAccessToken(corpId, corpSecret);
        } catch (WeworkException e) {
            log.error("{}, corpId={}", e.getMessage(), corpId);
            return null;
        } catch (Exception e) {
            log.error("获取accessToken失败, {}, corpId={}", e.getMessage(), corpId);
            return null;
        }

        token = accessToken.getAccessToken();
        // Now is read again after the remote call, so the expiry is counted from when the token
        // arrived.
        now = new Date();
        Long expires = accessToken.getExpires();
        expireTime = new Date(now.getTime() + expires * 1000);

        // The loaded record itself is written back, so its non-null fields as read are saved along
        // with the new token.
        existRecord.setAccessToken(token);
        existRecord.setExpireTime(expireTime);
        existRecord.setUpdateTime(now);
        corpCustomizedTokenMapper.updateByPrimaryKeySelective(existRecord);

        return token;
    }

    @Override
    public Integer getAuthStatus(Long bizId) {
        log.info("get auth status, bizId={}", bizId);
        Preconditions.checkArgument(bizId != null, "bizId is null");
        // Returns the stored status, or -1 when no status is found for this bizId.
        Integer devStatus = corpCustomizedTokenMapper.getDevStatusByBizId(bizId, customizedId);
        if (devStatus != null) {
            return devStatus;
        }

        return -1;
    }

    @Override
    public void setDevStatus(Long bizId, Integer devStatus) {
        log.info("set dev status, bizId={}, devStatus={}", bizId, devStatus);
        Preconditions.checkArgument(bizId != null, "bizId is null");
        Preconditions.checkArgument(devStatus != null, "devStatus is null");
        Integer curStatus = corpCustomizedTokenMapper.getDevStatusByBizId(bizId, customizedId);
        // Nothing is written when no status exists for the bizId or the status is unchanged. A
        // change is logged as old -> new before the update.
        if (curStatus == null || curStatus.equals(devStatus)) {
            return;
        }

        log.info("update devStatus, bizId={}, {} -> {}", bizId, curStatus, devStatus);
        corpCustomizedTokenMapper.setDevStatusByBizId(bizId, customizedId, devStatus);
    }

}
