/*
 * Manages a corporation's external-contact credentials for the logged-in user: the app secret with
 * its access token, and the callback token and AES key. Each public method first reads the current
 * user from LoginUtils and requires a bizId and a non-blank corpId. It then reads the
 * CorpExternalContactToken row for that corpId through the mapper, or inserts one. set checks a
 * new secret by fetching an access token through AccessTokenApi before storing it, and passes a
 * changed token to RefreshTokenService. detail, rndAeskey and rndToken can insert a row holding a
 * token or AES key before any secret exists.
 */
package com.syrizo.scrm.setting.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;
import com.syrizo.scrm.setting.service.SettingExternalService;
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
 * <p>服务于客户的企业应用管理服务实现</p>
 *
 */
@Service
public class SettingExternalServiceImpl implements SettingExternalService {

    private static final Logger log = LoggerFactory.getLogger(SettingExternalServiceImpl.class);

    /**
     * Built from the protocol, the callback domain and "/external/"; detail appends the corp's num
     * to it to give the per-corp callback URL.
     */
    @Value("${scrm.callback.protocol}${scrm.domain.scrm-callback}/external/")
    private String callbackUrl;

    @Autowired
    private AccessTokenApi accessTokenApi;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private CorpExternalContactTokenMapper corpExternalContactTokenMapper;

    @Autowired
    private RefreshTokenService refreshTokenService;

    @Override
    public boolean set(SetCorpSecretReq params) {
        log.info("set secret, params:{}, operatorId:{}", params, LoginUtils.getCurrentUserId());

        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // checkArgument throws IllegalArgumentException with the given message, so missing login
        // data or a blank secret ends the call with an exception, not a false return.
        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(user.getCorpId()), "corpId为空");
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getSecret()), "secret为空");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        String secret = params.getSecret();
        Date now = new Date();
        boolean flag = false;

        // A null result means no row exists yet, and the insert branch runs.
        CorpExternalContactToken record = corpExternalContactTokenMapper.getAccessToken(corpId);

        if (record == null) {

            // This throws if the secret yields no token, so an invalid secret never gets a row
            // inserted.
            AccessToken accessToken = getAccessToken(corpId, secret);

            record = new CorpExternalContactToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setSecret(secret);
            record.setAccessToken(accessToken.getAccessToken());
            // getExpires is treated as seconds and turned into milliseconds: expires 7200 at time
            // T gives an expiry of T + 7,200,000 ms.
            record.setExpireTime(new Date(now.getTime() + accessToken.getExpires() * 1000));
            record.setCreateTime(now);
            record.setUpdateTime(now);
            log.info("insert secret:{}", record);
            corpExternalContactTokenMapper.insertSelective(record);

            flag = true;

        } else if (secret.equals(record.getSecret())) {
            // Same secret as stored: no API call and no write, and false tells the caller nothing
            // changed.
            log.info("secret not changed");
            return false;

        } else {
            // The new secret is checked before any field is changed, so a rejected secret leaves
            // the stored row as it was.
            AccessToken accessToken = getAccessToken(corpId, secret);
            record.setSecret(secret);
            // Expiry moves only when the token string differs; if the API returns the stored
            // token, the old expiry stays.
            if (!accessToken.getAccessToken().equals(record.getAccessToken())) {
                log.info("update access_token");

                record.setAccessToken(accessToken.getAccessToken());
                record.setExpireTime(new Date(now.getTime() + accessToken.getExpires() * 1000));
            }
            record.setUpdateTime(now);
            log.info("update secret:{}", record);
            corpExternalContactTokenMapper.updateByPrimaryKeySelective(record);

            // Runs only in this update branch, after the row is written; the insert branch makes
            // no such call.
            refreshTokenService.freshExternalContactAccessToken(corpId, accessToken);

            flag = true;

        }

        // True only when a row was inserted or the secret was replaced.
        return flag;
    }

    /**
     * Every exception from the API is logged and swallowed, so the one failure callers see is the
     * IllegalArgumentException thrown below when no token was obtained.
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


    /**
     * Requires a WeworkCorp row for the corpId. The returned secret is null until set has stored
     * one.
     */
    @Override
    public GetCorpTokenCfg detail() {
        log.info("get token detail, operatorId:{}", LoginUtils.getCurrentUserId());

        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(user.getCorpId()), "corpId为空");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();

        WeworkCorp corp = weworkCorpMapper.getByCorpId(corpId);
        Preconditions.checkArgument(corp != null, "corp为空");

        CorpExternalContactToken record = corpExternalContactTokenMapper.queryByCorpId(corpId);
        // On first use this creates a row with a random token and AES key but no secret, so the
        // page always has callback values to show.
        if (record == null) {
            record = new CorpExternalContactToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setToken(TokenGen.getRandomToken());
            record.setAesKey(TokenGen.getRandomAESKey());
            record.setCreateTime(new Date());
            record.setUpdateTime(new Date());
            log.info("insert secret:{}", record);
            corpExternalContactTokenMapper.insertSelective(record);
        }

        GetCorpTokenCfg result = new GetCorpTokenCfg();
        result.setSecret(record.getSecret());
        // If callbackUrl ends in "/external/" and the corp's num is 42, the result ends in
        // "/external/42".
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

        // If no row exists, a row is inserted holding only the new key. Otherwise the key is
        // overwritten and saved with the selective update, so the other fields stay as stored.
        CorpExternalContactToken token = corpExternalContactTokenMapper.getCryptToken(corpId);
        if (token == null) {
            token = new CorpExternalContactToken();
            token.setBizId(bizId);
            token.setCorpId(corpId);
            token.setAesKey(TokenGen.getRandomAESKey());
            token.setCreateTime(new Date());
            token.setUpdateTime(new Date());
            log.info("insert aeskey:{}", token);
            corpExternalContactTokenMapper.insertSelective(token);

        } else {
            token.setAesKey(TokenGen.getRandomAESKey());
            token.setUpdateTime(new Date());
            log.info("update aeskey:{}", token);
            corpExternalContactTokenMapper.updateByPrimaryKeySelective(token);
        }

        // Returns the key just generated, so the caller sees the value that was saved.
        return token.getAesKey();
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

        // Same flow as rndAeskey, but for the token; the AES key on an existing row is left
        // untouched.
        CorpExternalContactToken token = corpExternalContactTokenMapper.getCryptToken(corpId);
        if (token == null) {
            token = new CorpExternalContactToken();
            token.setBizId(bizId);
            token.setCorpId(corpId);
            token.setToken(TokenGen.getRandomToken());
            token.setCreateTime(new Date());
            token.setUpdateTime(new Date());
            log.info("insert token:{}", token);
            corpExternalContactTokenMapper.insertSelective(token);

        } else {
            token.setToken(TokenGen.getRandomToken());
            token.setUpdateTime(new Date());
            log.info("update token:{}", token);
            corpExternalContactTokenMapper.updateByPrimaryKeySelective(token);
        }

        return token.getToken();
    }

}
