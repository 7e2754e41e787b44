/*
 * Keeps one self-built-app callback record (CorpAgentToken) per corp, always the corp of the
 * logged-in user, and every public method first checks that login, its bizId and its corpId.
 * setAgentId records which app is configured and wipes the stored credentials when the app
 * changes, so set must be called afterwards to store a secret again. set checks the secret by
 * requesting an access token before saving it, and on updates passes the token to
 * RefreshTokenService. detail, rndAeskey and rndToken create the record when it is absent, so the
 * callback token and AES key can exist before any secret is set.
 */
package com.syrizo.scrm.setting.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.setting.dto.req.SetAgentSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetAgentTokenCfg;
import com.syrizo.scrm.setting.service.SettingAgentService;
import com.syrizo.scrm.token.service.RefreshTokenService;
import com.syrizo.scrm.token.utils.TokenGen;
import cn.mirevo.wework.sdk.api.AccessTokenApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.exception.WeworkException;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 应用自建回调服务层
 * </p>
 *
 */
@Service
public class SettingAgentServiceImpl implements SettingAgentService {

    private static final Logger log = LoggerFactory.getLogger(SettingAgentServiceImpl.class);

    /**
     * Base callback URL resolved at startup from the protocol and domain properties plus the fixed
     * /agent/ path; detail appends the corp's num to give each corp its own URL.
     */
    @Value("${scrm.callback.protocol}${scrm.domain.scrm-callback}/agent/")
    private String callbackUrl;

    @Autowired
    private AccessTokenApi accessTokenApi;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private CorpAgentTokenMapper corpAgentTokenMapper;

    @Autowired
    private RefreshTokenService refreshTokenService;

    @Override
    public void setAgentId(Integer agentId, String appid) {
        log.info("set agentId:{}, appid:{}, operatorId:{}", agentId, appid, LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        // Each failing check throws IllegalArgumentException with its message, so no database read
        // or write happens without a login that has a bizId and a non-blank corpId.
        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(user.getCorpId()), "corpId为空");
        Preconditions.checkArgument(agentId != null, "agentId is null");
        Preconditions.checkArgument(appid != null, "appid is null");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();

        CorpAgentToken record = corpAgentTokenMapper.queryByCorpId(corpId);
        // Nothing is written when both the stored agentId and appid match; a null stored value
        // never matches, because equals is called on the non-null arguments.
        if (record != null && agentId.equals(record.getAgentId()) && appid.equals(record.getAppid())) {
            log.info("无需更新");
            return;
        }
        // A first-time record gets a fresh callback token and AES key, plus errCode -1 with the
        // 未设置secret message, since the app is known but no secret has been stored yet.
        if (record == null) {
            record = new CorpAgentToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setAgentId(agentId);
            record.setAppid(appid);
            record.setToken(TokenGen.getRandomToken());
            record.setAesKey(TokenGen.getRandomAESKey());
            record.setErrCode(-1);
            record.setErrBizMsg("未设置secret");
            record.setCreateTime(new Date());
            record.setUpdateTime(new Date());
            corpAgentTokenMapper.insertSelective(record);
        } else {
            // 应用变更后清空原secret及相关token
            record.setAgentId(agentId);
            record.setAppid(appid);
            record.setSecret(null);
            record.setAccessToken(null);
            record.setExpireTime(null);
            record.setJsapiTicket(null);
            record.setJsapiTicketExpireTime(null);
            record.setAgentTicket(null);
            record.setAgentTicketExpireTime(null);
            record.setErrCode(-1);
            record.setErrBizMsg("未设置secret");
            record.setUpdateTime(new Date());
            // The full, non-selective update is used so the nulls set above actually reach the
            // database; by MyBatis convention the selective update used elsewhere skips null
            // fields and would leave the old app's secret and tokens in place. The callback token
            // and AES key are kept.
            corpAgentTokenMapper.updateByPrimaryKey(record);
        }
    }

    @Override
    public boolean set(SetAgentSecretReq params) {
        log.info("set secret, params:{}, operatorId:{}", params, LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(user.getCorpId()), "corpId为空");
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(params.getAgentId() != null, "agentId为空");
        // Only presence is checked here; whether the secret is valid is decided by the
        // access-token request below.
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getSecret()), "secret为空");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Integer agentId = params.getAgentId();
        String secret = params.getSecret();
        Date now = new Date();
        boolean flag = false;

        CorpAgentToken record = corpAgentTokenMapper.getAccessToken(corpId);
        // With no record yet, the secret is tried against the access-token API before anything is
        // built, so an invalid secret throws and nothing is inserted. This branch stores no appid,
        // callback token or AES key.
        if (record == null) {
            AccessToken accessToken = getAccessToken(corpId, secret);
            record = new CorpAgentToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setAgentId(agentId);
            record.setSecret(secret);
            record.setAccessToken(accessToken.getAccessToken());
            // Expiry is now plus the returned lifetime in seconds, times 1000; for example,
            // expires 7200 gives a time 7,200,000 ms (two hours) ahead. longValue() and 1000L keep
            // the multiplication in long arithmetic.
            record.setExpireTime(new Date(now.getTime() + accessToken.getExpires().longValue() * 1000L));
            record.setCreateTime(now);
            record.setUpdateTime(now);
            log.info("insert secret:{}", record);
            corpAgentTokenMapper.insertSelective(record);
            flag = true;
        } else {
            // An unchanged secret and agentId return false without calling the API; appid plays no
            // part in this comparison.
            if (secret.equals(record.getSecret()) && agentId.equals(record.getAgentId())) {
                log.info("nothing changed");
                return false;
            }

            // The API call comes before any field is changed, so a rejected secret leaves the
            // loaded record as it was.
            AccessToken accessToken = getAccessToken(corpId, secret);
            record.setAgentId(agentId);
            record.setSecret(secret);
            // The token and expiry are replaced only when the API returns a different token; an
            // identical token keeps the stored expiry.
            if (!accessToken.getAccessToken().equals(record.getAccessToken())) {
                log.info("update access_token");
                record.setAccessToken(accessToken.getAccessToken());
                record.setExpireTime(new Date(now.getTime() + accessToken.getExpires().longValue() * 1000L));
            }
            record.setUpdateTime(now);
            log.info("update secret:{}", record);
            corpAgentTokenMapper.updateByPrimaryKeySelective(record);
            // Only the update branch passes the new token to RefreshTokenService; the insert
            // branch does not call it.
            refreshTokenService.freshCorpAgentAccessToken(corpId, accessToken);
            flag = true;
        }

        // flag is true after either write; the early return for unchanged input is the only path
        // that yields false.
        return flag;
    }

    /**
     * Both exception kinds are logged and swallowed, which leaves accessToken null, so every
     * failure, and a null result from the API, reaches the caller as one IllegalArgumentException
     * carrying 无效的secret.
     */
    private AccessToken getAccessToken(String corpId, String secret) {
        AccessToken accessToken = null;
        try {
            accessToken = accessTokenApi.getAccessToken(corpId, secret);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
        } catch (Exception e) {
            log.error("Failed getting accessToken, corpId:{}", corpId, e);
        }
        Preconditions.checkArgument(accessToken != null, "无效的secret");
        return accessToken;
    }

    @Override
    public GetAgentTokenCfg detail() {
        log.info("get token detail, operatorId:{}", LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(user.getCorpId()), "corpId为空");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();

        // The corp row is required because its num completes the callback URL returned below.
        WeworkCorp corp = weworkCorpMapper.getByCorpId(corpId);
        Preconditions.checkArgument(corp != null, "corp为空");

        CorpAgentToken record = corpAgentTokenMapper.queryByCorpId(corpId);

        // The first read creates the record with a random token and AES key but no agentId, appid
        // or secret, so those come back null until setAgentId and set have run.
        if (record == null) {
            record = new CorpAgentToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setToken(TokenGen.getRandomToken());
            record.setAesKey(TokenGen.getRandomAESKey());
            record.setCreateTime(new Date());
            record.setUpdateTime(new Date());
            log.info("insert secret:{}", record);
            corpAgentTokenMapper.insertSelective(record);
        }

        GetAgentTokenCfg result = new GetAgentTokenCfg();
        result.setAgentId(record.getAgentId());
        result.setAppId(record.getAppid());
        result.setSecret(record.getSecret());
        result.setCallbackUrl(callbackUrl + corp.getNum());
        result.setAeskey(record.getAesKey());
        result.setToken(record.getToken());
        return result;
    }

    @Override
    public String rndAeskey() {
        log.info("generate random aeskey, operatorId:{}", LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(user.getCorpId()), "corpId为空");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();

        // Unlike detail, this replaces the AES key of an existing record on every call; the value
        // returned is the one just stored.
        CorpAgentToken record = corpAgentTokenMapper.getCryptToken(corpId);

        if (record == null) {
            record = new CorpAgentToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setAesKey(TokenGen.getRandomAESKey());
            record.setCreateTime(new Date());
            record.setUpdateTime(new Date());
            log.info("insert aeskey:{}", record);
            corpAgentTokenMapper.insertSelective(record);
        } else {
            record.setAesKey(TokenGen.getRandomAESKey());
            record.setUpdateTime(new Date());
            log.info("update aeskey:{}", record);
            corpAgentTokenMapper.updateByPrimaryKeySelective(record);
        }
        return record.getAesKey();
    }

    @Override
    public String rndToken() {
        log.info("generate random token, operatorId:{}", LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(user.getCorpId()), "corpId为空");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();

        // The same create-or-regenerate pattern as rndAeskey, applied to the callback token.
        CorpAgentToken record = corpAgentTokenMapper.getCryptToken(corpId);

        if (record == null) {
            record = new CorpAgentToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setToken(TokenGen.getRandomToken());
            record.setCreateTime(new Date());
            record.setUpdateTime(new Date());
            log.info("insert token:{}", record);
            corpAgentTokenMapper.insertSelective(record);
        } else {
            record.setToken(TokenGen.getRandomToken());
            record.setUpdateTime(new Date());
            log.info("update token:{}", record);
            corpAgentTokenMapper.updateByPrimaryKeySelective(record);
        }
        return record.getToken();
    }

}
