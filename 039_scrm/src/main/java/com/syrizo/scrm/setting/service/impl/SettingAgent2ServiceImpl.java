/*
 * Keeps one business's self-built agent settings (corp id, agent id, secret, callback token, AES
 * key and a derived access token) and serves them to the logged-in user. set checks the request
 * and the corp authorization, puts a proxy on ServiceContext, and then fetches an access token
 * with the secret. After that it inserts or updates the AgentToken row for the user's bizId and
 * refreshes the cached token. detail reads the same row for display, and rndAeskey and rndToken
 * generate new values and save them at once when a row exists.
 */
package com.syrizo.scrm.setting.service.impl;

import cn.mirevo.wework.sdk.api.AccessTokenApi;
import cn.mirevo.wework.sdk.api.CustomizedApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.setting.dto.req.SetAgentSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetAgentTokenCfg;
import com.syrizo.scrm.setting.service.SettingAgent2Service;
import com.syrizo.scrm.token.service.ProviderTokenService;
import com.syrizo.scrm.token.service.RefreshTokenService;
import com.syrizo.scrm.token.utils.ServiceContext;
import com.syrizo.scrm.token.utils.TokenGen;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SettingAgent2ServiceImpl implements SettingAgent2Service {
    private static final Logger log = LoggerFactory.getLogger(SettingAgent2ServiceImpl.class);

    /**
     * detail appends the corp number to this base, so corp number 12 yields a URL ending in
     * /agent2/12.
     */
    @Value("http://${qyapi.domain.scrm-callback}/agent2/")
    private String callbackUrl;

    /**
     * Defaults to an empty string when the property is absent, and detail returns it unchanged.
     */
    @Value("${qyapi.agent2.whitelist:}")
    private String whiteList;

    /**
     * 全局代理地址
     */
    @Value("${agent.proxy.address:}")
    private String proxyAddress;
    /**
     * The default of 0 turns the global proxy off, because both getProxy and set use it only when
     * the port is greater than 0.
     */
    @Value("${agent.proxy.port:0}")
    private Integer proxyPort;

    @Autowired
    private AccessTokenApi accessTokenApi;

    @Autowired
    private CustomizedApi customizedApi;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private AgentTokenMapper agentTokenMapper;

    @Autowired
    private RefreshTokenService refreshTokenService;

    @Autowired
    private ProviderTokenService providerTokenService;

    /**
     * The proxy, which may be null, is stored on the shared ServiceContext. set calls this just
     * before getAccessToken, so the stored proxy is in place when the token request is made.
     */
    public void setProxy(AgentToken token) {
        Proxy proxy = this.getProxy(token);
        log.info("setProxy, corpId:{}, agentId:{}, proxy:{}", token.getCorpId(), token.getAgentId(), proxy);
        ServiceContext.getContext().setProxy(proxy);
    }

    /**
     * A proxy stored on the record wins over the global one. For a record proxy the port only has
     * to be non-null, while the global port must be greater than 0. A blank proxy type means HTTP;
     * any other text must exactly match a Proxy.Type name such as SOCKS, or valueOf throws
     * IllegalArgumentException.
     */
    public Proxy getProxy(AgentToken token) {
        // 指定了独立代理则优先使用
        if (StringUtils.isNotBlank(token.getProxyAddress()) && token.getProxyPort() != null) {
            return new Proxy(StringUtils.isBlank(token.getProxyType()) ? Proxy.Type.HTTP : Proxy.Type.valueOf(token.getProxyType()),
                    new InetSocketAddress(token.getProxyAddress(), token.getProxyPort()));
        }
        // 若无则使用全局代理配置
        if (StringUtils.isNotBlank(proxyAddress) && proxyPort != null && proxyPort > 0) {
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
        }
        return null;
    }

    /**
     * Returns true after an insert or update and false when all five submitted fields equal the
     * stored ones. Every failed check throws IllegalArgumentException with the given message,
     * before anything is written.
     */
    @Override
    public boolean set(SetAgentSecretReq params) {
        log.info("set secret, params:{}, operatorId:{}", params, LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getCorpId()), "corpId为空");
        Preconditions.checkArgument(params.getAgentId() != null, "agentId为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getSecret()), "secret为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getToken()), "token为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getAeskey()), "AESKey为空");

        Long bizId = user.getBizId();
        String corpId = params.getCorpId();
        Integer agentId = params.getAgentId();
        String secret = params.getSecret();
        String token = params.getToken();
        String aesKey = params.getAeskey();
        Date now = new Date();

        // 按bizId查询已有配置
        AgentToken record = agentTokenMapper.queryByBizId(bizId);
        if (record == null) { // 主动插入
            checkCorpId(bizId, corpId);

            record = new AgentToken();
            // A proxy in the request is used only for a new row and only when its port is greater
            // than 0. Otherwise the global proxy is copied onto the row, and if neither is set the
            // row has no proxy.
            if (StringUtils.isNotBlank(params.getProxyAddress()) && params.getProxyPort() != null && params.getProxyPort() > 0) {
                record.setProxyAddress(params.getProxyAddress());
                record.setProxyPort(params.getProxyPort());
            } else if (StringUtils.isNotBlank(proxyAddress) && proxyPort != null && proxyPort > 0) {
                record.setProxyAddress(proxyAddress);
                record.setProxyPort(proxyPort);
            }
            this.setProxy(record);

            // A bad secret throws here, so no row is inserted.
            AccessToken accessToken = this.getAccessToken(corpId, secret);

            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setAgentId(agentId);
            record.setSecret(secret);
            record.setAccessToken(accessToken.getAccessToken());
            // Expiry is counted in seconds from now: an expires value of 7200 gives now plus
            // 7,200,000 milliseconds.
            record.setExpireTime(new Date(now.getTime() + accessToken.getExpires().longValue() * 1000L));
            record.setToken(token);
            record.setAesKey(aesKey);
            record.setCreateTime(now);
            record.setUpdateTime(now);
            log.info("insert secret:{}", record);
            this.agentTokenMapper.insertSelective(record);
        } else {
            // Proxy fields are not compared, so a request that changes only the proxy counts as
            // unchanged and returns false without calling the API.
            if (!corpId.equals(record.getCorpId()) ||
                    !secret.equals(record.getSecret()) ||
                    !agentId.equals(record.getAgentId()) ||
                    !token.equals(record.getToken()) ||
                    !aesKey.equals(record.getAesKey())) {

                checkCorpId(bizId, corpId);

                // This uses the proxy already stored on the row. Proxy fields in the request are
                // never applied to an existing row.
                this.setProxy(record);

                AccessToken accessToken = this.getAccessToken(corpId, secret);

                record.setCorpId(corpId);
                record.setAgentId(agentId);
                record.setSecret(secret);
                record.setToken(params.getToken());
                record.setAesKey(params.getAeskey());
                // The expiry is recomputed only when the returned token string differs from the
                // stored one, so an identical token keeps its old expiry.
                if (!accessToken.getAccessToken().equals(record.getAccessToken())) {
                    log.info("update access_token");
                    record.setAccessToken(accessToken.getAccessToken());
                    record.setExpireTime(new Date(now.getTime() + accessToken.getExpires().longValue() * 1000L));
                }
                record.setUpdateTime(now);
                log.info("update secret:{}", record);
                this.agentTokenMapper.updateByPrimaryKeySelective(record);

                // 刷新缓存
                this.refreshTokenService.freshAgent2AccessToken(corpId, accessToken);
            } else {
                log.info("nothing changed");
                return false;
            }
        }

        return true;
    }

    /**
     * Throws unless the business's corp exists, is still authorized (isAuth not 0) and matches the
     * submitted corpId. The match is done either directly or through the encrypted id returned by
     * the API.
     */
    private void checkCorpId(Long bizId, String corpId) {
        WeworkCorp corp = weworkCorpMapper.getByBizId(bizId);
        Preconditions.checkArgument(corp != null, "企业不存在或已删除");
        Preconditions.checkArgument(corp.getIsAuth() != 0, "该企业已取消授权");

        // 企业auth_corp_id是明文的情况，直接比较
        String authCorpId = corp.getAuthCorpId();
        // A stored id that does not start with "wp" is compared as plain text, with no API call.
        if (!authCorpId.startsWith("wp")) {
            log.warn("企业auth_corp_id是明文!! bizId={}", bizId);
            Preconditions.checkArgument(Objects.equals(corpId, authCorpId), "企业corpId不正确");
            return;
        }

        // 用提交的corpId换取企业密文id，和auth_corp_id比较
        try {
            String providerAccessToken = providerTokenService.getProviderToken();
            // The provider token is needed to turn the submitted corpId into the encrypted form
            // that is stored in authCorpId.
            String openCorpId = customizedApi.getOpenCorpId(providerAccessToken, corpId);
            Preconditions.checkArgument(Objects.equals(openCorpId, authCorpId), "企业corpId不正确");
        } catch (WeworkException e) {
            // This one API error code is reported as an invalid corpId parameter. Any other API
            // error is logged and reported as a lookup failure. The mismatch exception above is
            // not a WeworkException, so it passes through unchanged.
            if (Objects.equals(e.getErrorCode(), 2000002)) {
                throw new IllegalArgumentException("corpId参数无效");
            }

            log.error("查询企业密文corpId失败, bizId={}, corpId={}", bizId, corpId, e);
            throw new IllegalArgumentException("查询企业密文corpId失败");
        }
    }

    /**
     * Every exception from the token call is logged and then swallowed. The null check below turns
     * any failure into the single "invalid secret" error.
     */
    private AccessToken getAccessToken(String corpId, String secret) {
        AccessToken ret = null;
        try {
            ret = accessTokenApi.getAccessToken(corpId, secret);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
        } catch (Exception e) {
            log.error("Failed getting accessToken, corpId:{}", corpId, e);
        }
        Preconditions.checkArgument(ret != null, "无效的secret");

        return ret;
    }


    /**
     * The corp must exist even when no agent row exists yet. With no row, the corp and agent ids
     * are null, the secret is left unset, and a random token and AES key are offered but not
     * saved. With a row, the stored values are returned, including the secret.
     */
    @Override
    public GetAgentTokenCfg detail() {
        log.info("get token detail, operatorId:{}", LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");

        Long bizId = user.getBizId();
        WeworkCorp corp = weworkCorpMapper.getByBizId(bizId);
        Preconditions.checkArgument(corp != null, "corp为空");

        AgentToken record = this.agentTokenMapper.queryByBizId(bizId);

        GetAgentTokenCfg ret = new GetAgentTokenCfg();
        ret.setCallbackUrl(callbackUrl + corp.getNum());
        ret.setWhiteList(whiteList);
        if (record == null) {
            ret.setCorpId(null);
            ret.setAgentId(null);
            ret.setToken(TokenGen.getRandomToken());
            ret.setAeskey(TokenGen.getRandomAESKey());
        } else {
            ret.setCorpId(record.getCorpId());
            ret.setAgentId(record.getAgentId());
            ret.setSecret(record.getSecret());
            ret.setToken(record.getToken());
            ret.setAeskey(record.getAesKey());
        }

        return ret;
    }

    /**
     * This looks up the row with getCryptTokenByBizId, not queryByBizId. When a row exists, the
     * new key is saved at once, so a later set call compares against that key. When no row exists,
     * the key is only returned.
     */
    @Override
    public String rndAeskey() {
        log.info("generate random aeskey, operatorId:{}", LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");

        Long bizId = user.getBizId();

        String aesKey = TokenGen.getRandomAESKey();
        AgentToken record = this.agentTokenMapper.getCryptTokenByBizId(bizId);
        if (record != null) {
            record.setAesKey(aesKey);
            record.setUpdateTime(new Date());
            log.info("update aeskey:{}", record);
            this.agentTokenMapper.updateByPrimaryKeySelective(record);
        }

        return aesKey;
    }

    /**
     * Works like rndAeskey for the callback token: it is saved at once if a row exists and is
     * otherwise only returned.
     */
    @Override
    public String rndToken() {
        log.info("generate random token, operatorId:{}", LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");

        Long bizId = user.getBizId();

        String token = TokenGen.getRandomToken();
        AgentToken record = this.agentTokenMapper.getCryptTokenByBizId(bizId);
        if (record != null) {
            record.setToken(token);
            record.setUpdateTime(new Date());
            log.info("update token:{}", record);
            this.agentTokenMapper.updateByPrimaryKeySelective(record);
        }

        return token;
    }
}
