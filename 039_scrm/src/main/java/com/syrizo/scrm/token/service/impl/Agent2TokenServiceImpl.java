/*
 * Serves a corp's agent access token, jsapi ticket and agent ticket from AgentToken rows,
 * returning the stored value while it is non-blank and its expiry lies in the future. Otherwise
 * the access token is fetched and stored through RefreshTokenService's agent2 methods. Either
 * ticket is requested from the JS-SDK API with a valid access token and written back with its
 * expiry. Each lookup that finds a row first places that row's proxy, or null, into ServiceContext
 * before any remote call.
 */
package com.syrizo.scrm.token.service.impl;

import cn.mirevo.wework.sdk.api.JsSdkApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.entity.Ticket;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.token.service.Agent2TokenService;
import com.syrizo.scrm.token.service.RefreshTokenService;
import com.syrizo.scrm.token.utils.ServiceContext;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Agent2TokenServiceImpl implements Agent2TokenService {

    private static final Logger log = LoggerFactory.getLogger(Agent2TokenServiceImpl.class);

    @Autowired
    private JsSdkApi jsSdkApi;

    @Autowired
    private AgentTokenMapper agentTokenMapper;

    @Autowired
    private RefreshTokenService refreshTokenService;

    /**
     * Called at the start of every lookup that found a row, so the ServiceContext proxy matches
     * the row being served; a row without proxy settings sets it to null.
     */
    public void setProxy(AgentToken agentToken) {
        Proxy proxy = getProxy(agentToken);
        log.info("setProxy, id:{}, agentId:{}, proxy:{}", agentToken.getId(), agentToken.getAgentId(), proxy);
        ServiceContext.getContext().setProxy(proxy);
    }

    /**
     * Builds a proxy only when both address and port are set; otherwise returns null.
     */
    public Proxy getProxy(AgentToken token) {
        if (StringUtils.isNotBlank(token.getProxyAddress()) && token.getProxyPort() != null) {
            Proxy.Type proxyType;
            // A blank type defaults to HTTP, so rows that store just an address and port still get
            // a proxy.
            if (StringUtils.isBlank(token.getProxyType())) {
                proxyType = Proxy.Type.HTTP;
            } else {
                // Enum.valueOf needs the exact constant name (DIRECT, HTTP or SOCKS) and throws
                // IllegalArgumentException for anything else, such as lower-case "http".
                proxyType = Proxy.Type.valueOf(token.getProxyType());
            }
            return new Proxy(proxyType, new InetSocketAddress(token.getProxyAddress(), token.getProxyPort()));
        }
        return null;
    }


    @Override
    public Integer getAgentId(String corpId) {
        return agentTokenMapper.getAgentId(corpId);
    }

    @Override
    public String getJsapiTicket(String corpId) {
        AgentToken existRecord = agentTokenMapper.getJsapiTicket(corpId);
        if (existRecord == null) {
            log.warn("corp_agent_token not found, corpId:{}", corpId);
            return null;
        }
        // getAgentAccessToken below sets the proxy again from the row it loads.
        setProxy(existRecord);
        Date now = new Date();
        String jsapiTicket = existRecord.getJsapiTicket();
        Date expireTime = existRecord.getJsapiTicketExpireTime();
        // Cache hit needs a non-blank ticket and an expiry strictly after now; a row with no
        // expiry always refreshes.
        if (StringUtils.isNotBlank(jsapiTicket) && expireTime != null && expireTime.after(now)) {
            return jsapiTicket;
        }

        // The ticket request needs a live access token, and this call may itself fetch and store a
        // new one.
        String accessToken = getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("未获取到有效的access_token，无法获取jsapi_ticket");
            return null;
        }

        Ticket ticket = null;
        try {
            ticket = jsSdkApi.getJsapiTicket(accessToken);
        } catch (WeworkException e) {
            // Both catch branches log and return null, leaving the stored ticket unchanged.
            log.error("{}, corpId:{}", e.getMessage(), corpId, e);
            return null;
        } catch (Exception e) {
            log.error("获取jsapi_ticket失败, corpId:{}", corpId, e);
            return null;
        }
        jsapiTicket = ticket.getTicket();
        int expires = ticket.getExpires();
        // expires is in seconds, and multiplying by 1000L keeps the math in long: 7200 gives now
        // plus 7,200,000 ms, two hours later. The clock reading taken before the request is the
        // base, so the stored expiry is slightly earlier than the server's.
        expireTime = new Date(now.getTime() + expires * 1000L);


        // New entity with only id, ticket, expiry and update time set, leaving other fields null
        // for the selective update by primary key.
        AgentToken record = new AgentToken();
        record.setId(existRecord.getId());
        record.setJsapiTicket(jsapiTicket);
        record.setJsapiTicketExpireTime(expireTime);
        record.setUpdateTime(now);
        agentTokenMapper.updateByPrimaryKeySelective(record);
        return jsapiTicket;
    }

    /**
     * Same steps as getJsapiTicket, applied to the agent-ticket columns and the JS-SDK
     * agent-ticket call.
     */
    @Override
    public String getAgentTicket(String corpId) {
        AgentToken existRecord = agentTokenMapper.getAgentTicket(corpId);
        if (existRecord == null) {
            log.warn("corp_agent_token not found, corpId:{}", corpId);
            return null;
        }
        setProxy(existRecord);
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


        AgentToken record = new AgentToken();
        record.setId(existRecord.getId());
        record.setAgentTicket(agentTicket);
        record.setAgentTicketExpireTime(expireTime);
        record.setUpdateTime(now);
        agentTokenMapper.updateByPrimaryKeySelective(record);
        return agentTicket;
    }

    @Override
    public String getAgentAccessToken(String corpId) {
        // The row is chosen by corpId only; the overload below narrows it by agentId as well.
        AgentToken existRecord = agentTokenMapper.getAccessToken(corpId);
        if (existRecord == null) {
            log.warn("corp_agent_token not found, corpId:{}", corpId);
            return null;
        }

        return getAccessToken(corpId, existRecord);
    }

    @Override
    public String getAgentAccessToken(String corpId, Integer agentId) {
        AgentToken existRecord = agentTokenMapper.getAccessTokenWithAgentId(corpId, agentId);
        if (existRecord == null) {
            log.warn("corp_agent_token not found, corpId:{}, angetId:{}", corpId, agentId);
            return null;
        }
        return getAccessToken(corpId, existRecord);
    }

    /**
     * Shared by both access-token overloads. It returns the row's token while it is non-blank and
     * unexpired; otherwise it fetches a new one with the row's secret.
     */
    private String getAccessToken(String corpId, AgentToken existRecord) {
        setProxy(existRecord);
        Date now = new Date();
        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }

        String corpSecret = existRecord.getSecret();
        AccessToken accessToken = refreshTokenService.getAgent2Token(corpSecret, corpId);
        if (accessToken != null) {
            token = accessToken.getAccessToken();
        }
        // Storage is keyed by corpId, not by the id of the row that was loaded.
        refreshTokenService.freshAgent2AccessToken(corpId, accessToken);

        return token;
    }
}
