/*
 * Serves a corp's agent access token, jsapi ticket and agent ticket from CorpAgentToken rows, with
 * the same cache-then-refresh flow as the agent2 service but without proxy handling. A stored
 * value is returned while it is non-blank and unexpired. Otherwise tickets are requested from the
 * JS-SDK API using a token from getAgentAccessToken, and access tokens are fetched and stored
 * through RefreshTokenService's getAgentToken and freshCorpAgentAccessToken.
 */
package com.syrizo.scrm.token.service.impl;

import cn.mirevo.wework.sdk.api.JsSdkApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.entity.Ticket;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.token.service.AgentTokenService;
import com.syrizo.scrm.token.service.RefreshTokenService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentTokenServiceImpl implements AgentTokenService {

    private static final Logger log = LoggerFactory.getLogger(AgentTokenServiceImpl.class);

    @Autowired
    private JsSdkApi jsSdkApi;
    
    @Autowired
    private CorpAgentTokenMapper corpAgentTokenMapper;

    @Autowired
    RefreshTokenService refreshTokenService;

    /**
     * Direct mapper read; nothing is cached or refreshed.
     */
    @Override
    public Integer getAgentId(String corpId) {
        return corpAgentTokenMapper.getAgentId(corpId);
    }

    @Override
    public String getJsapiTicket(String corpId) {
        // A missing row ends the call with null and a warning; no row is created.
        CorpAgentToken existRecord = corpAgentTokenMapper.getJsapiTicket(corpId);
        if (existRecord == null) {
            log.warn("corp_agent_token not found, corpId:{}", corpId);
            return null;
        }
        Date now = new Date();
        String jsapiTicket = existRecord.getJsapiTicket();
        Date expireTime = existRecord.getJsapiTicketExpireTime();
        // The stored ticket is returned only when it is non-blank and its expiry lies strictly
        // after now; a null expiry forces a refresh.
        if (StringUtils.isNotBlank(jsapiTicket) && expireTime != null && expireTime.after(now)) {
            return jsapiTicket;
        }

        // Going through getAgentAccessToken renews an expired access token before the ticket
        // request.
        String accessToken = getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("未获取到有效的access_token，无法获取jsapi_ticket");
            return null;
        }
        
        Ticket ticket = null;
        try {
            ticket = jsSdkApi.getJsapiTicket(accessToken);
        } catch (WeworkException e) {
            // Any failure, SDK-specific or not, is logged and returns null without touching the
            // row.
            log.error("{}, corpId:{}", e.getMessage(), corpId, e);
            return null;
        } catch (Exception e) {
            log.error("获取jsapi_ticket失败, corpId:{}", corpId, e);
            return null;
        }
        jsapiTicket = ticket.getTicket();
        int expires = ticket.getExpires();
        // Expiry is computed in milliseconds from the clock reading taken before the request:
        // expires of 7200 seconds times 1000L gives now + 7,200,000, and the long literal keeps
        // the product from overflowing int.
        expireTime = new Date(now.getTime() + expires * 1000L);

        
        // Only id, ticket, expiry and update time are set on this new entity, so other fields stay
        // null for the selective update.
        CorpAgentToken corpAgentToken = new CorpAgentToken();
        corpAgentToken.setId(existRecord.getId());
        corpAgentToken.setJsapiTicket(jsapiTicket);
        corpAgentToken.setJsapiTicketExpireTime(expireTime);
        corpAgentToken.setUpdateTime(now);
        corpAgentTokenMapper.updateByPrimaryKeySelective(corpAgentToken);
        return jsapiTicket;
    }

    /**
     * Same steps as getJsapiTicket, applied to the agent-ticket columns and the JS-SDK
     * agent-ticket endpoint.
     */
    @Override
    public String getAgentTicket(String corpId) {
        CorpAgentToken existRecord = corpAgentTokenMapper.getAgentTicket(corpId);
        if (existRecord == null) {
            log.warn("corp_agent_token not found, corpId:{}", corpId);
            return null;
        }
        Date now = new Date();
        String agentTicket = existRecord.getAgentTicket();
        Date expireTime = existRecord.getAgentTicketExpireTime();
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
        expireTime = new Date(now.getTime() + expires * 1000L);

        
        CorpAgentToken corpAgentToken = new CorpAgentToken();
        corpAgentToken.setId(existRecord.getId());
        corpAgentToken.setAgentTicket(agentTicket);
        corpAgentToken.setAgentTicketExpireTime(expireTime);
        corpAgentToken.setUpdateTime(now);
        corpAgentTokenMapper.updateByPrimaryKeySelective(corpAgentToken);
        return agentTicket;
    }

    @Override
    public String getAgentAccessToken(String corpId) {
        // The row is picked by corpId only; the two-argument overload also matches agentId.
        CorpAgentToken existRecord = corpAgentTokenMapper.getAccessToken(corpId);
        if (existRecord == null) {
            log.warn("corp_agent_token not found, corpId:{}", corpId);
            return null;
        }

        return getAccessToken(corpId, existRecord);
    }

    @Override
    public String getAgentAccessToken(String corpId, Integer agentId) {
        CorpAgentToken existRecord = corpAgentTokenMapper.getAccessTokenWithAgentId(corpId, agentId);
        if (existRecord == null) {
            log.warn("corp_agent_token not found, corpId:{}, angetId:{}", corpId, agentId);
            return null;
        }
        return getAccessToken(corpId, existRecord);
    }

    /**
     * Both overloads end here: a valid stored token is returned as is, otherwise a new one is
     * fetched with the row's secret.
     */
    private String getAccessToken(String corpId, CorpAgentToken existRecord) {
        Date now = new Date();
        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }

        String corpSecret = existRecord.getSecret();
        AccessToken accessToken = refreshTokenService.getAgentToken(corpSecret, corpId);
        if (accessToken != null) {
            token = accessToken.getAccessToken();
        }
        // The fetched token is recorded under corpId, not under the id of the loaded row.
        refreshTokenService.freshCorpAgentAccessToken(corpId, accessToken);
        
        return token;
    }
}
