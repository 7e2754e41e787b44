/*
 * Keeps one contact callback record (CorpContactToken) per corp, that of the logged-in user,
 * following the same steps as the app callback service but with no agentId or appid. set validates
 * the secret by requesting an access token before storing it, and on updates passes the new token
 * to RefreshTokenService. detail returns the secret, the callback URL and the callback token and
 * AES key, creating the record when absent. rndAeskey and rndToken create the record when absent
 * or otherwise regenerate that one credential and return it; every public method first requires a
 * login with a bizId and a non-blank corpId.
 */
package com.syrizo.scrm.setting.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpContactTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;
import com.syrizo.scrm.setting.service.SettingContactService;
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
 * 通讯录回调服务层
 * </p>
 *
 */
@Service
public class SettingContactServiceImpl implements SettingContactService {

    private static final Logger log = LoggerFactory.getLogger(SettingContactServiceImpl.class);

    /**
     * Base callback URL built from the protocol and domain properties plus /contact/; detail
     * appends the corp's num to it.
     */
    @Value("${scrm.callback.protocol}${scrm.domain.scrm-callback}/contact/")
    private String callbackUrl;

    @Autowired
    private AccessTokenApi accessTokenApi;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private CorpContactTokenMapper corpContactTokenMapper;

    @Autowired
    private RefreshTokenService refreshTokenService;

    @Override
    public boolean set(SetCorpSecretReq params) {
        log.info("set secret, params:{}, operatorId:{}", params, LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        // Any failing check throws IllegalArgumentException before the database is touched.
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

        CorpContactToken record = corpContactTokenMapper.getAccessToken(corpId);
        // With no record, the secret is tried against the API first, so an invalid secret inserts
        // nothing; this record gets no callback token or AES key.
        if (record == null) {
            AccessToken accessToken = getAccessToken(corpId, secret);
            record = new CorpContactToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setSecret(secret);
            record.setAccessToken(accessToken.getAccessToken());
            // The lifetime is in seconds and is converted to milliseconds, e.g. 7200 seconds puts
            // the expiry 7,200,000 ms after now.
            record.setExpireTime(new Date(now.getTime() + accessToken.getExpires().longValue() * 1000L));
            record.setCreateTime(now);
            record.setUpdateTime(now);
            log.info("insert secret:{}", record);
            corpContactTokenMapper.insertSelective(record);
            flag = true;
        } else {
            // Only the secret is compared; an unchanged secret returns false without an API call.
            if (secret.equals(record.getSecret())) {
                log.info("secret not changed");
                return false;
            }

            // The API is called before the record is modified, so a rejected secret changes
            // nothing.
            AccessToken accessToken = getAccessToken(corpId, secret);
            record.setSecret(secret);
            // The stored expiry is kept when the API hands back the same token.
            if (!accessToken.getAccessToken().equals(record.getAccessToken())) {
                log.info("update access_token");
                record.setAccessToken(accessToken.getAccessToken());
                record.setExpireTime(new Date(now.getTime() + accessToken.getExpires().longValue() * 1000L));
            }
            record.setUpdateTime(now);
            log.info("update secret:{}", record);
            corpContactTokenMapper.updateByPrimaryKeySelective(record);
            // The refresh call happens only on the update branch, after the row has been written.
            refreshTokenService.freshContactAccessToken(corpId, accessToken);
            flag = true;
        }

        return flag;
    }

    /**
     * Every exception is logged and swallowed, and the single check then turns a null token, from
     * a failure or a null result, into IllegalArgumentException with 无效的secret.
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
    public GetCorpTokenCfg detail() {
        log.info("get token detail, operatorId:{}", LoginUtils.getCurrentUserId());
        CurrentUserInfo user = LoginUtils.getCurrentUser();

        Preconditions.checkArgument(user != null, "用户未登录");
        Preconditions.checkArgument(user.getBizId() != null, "bizId为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(user.getCorpId()), "corpId为空");

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();

        // The corp must exist because its num forms the end of the callback URL.
        WeworkCorp corp = weworkCorpMapper.getByCorpId(corpId);
        Preconditions.checkArgument(corp != null, "corp为空");

        CorpContactToken record = corpContactTokenMapper.queryByCorpId(corpId);

        // The first read creates the record with a random token and AES key and no secret, so the
        // secret returned stays null until set succeeds.
        if (record == null) {
            record = new CorpContactToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setToken(TokenGen.getRandomToken());
            record.setAesKey(TokenGen.getRandomAESKey());
            record.setCreateTime(new Date());
            record.setUpdateTime(new Date());
            log.info("insert secret:{}", record);
            corpContactTokenMapper.insertSelective(record);
        }

        GetCorpTokenCfg result = new GetCorpTokenCfg();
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

        // Each call creates the record if needed, otherwise overwrites the AES key; the returned
        // key is the one just saved.
        CorpContactToken record = corpContactTokenMapper.getCryptToken(corpId);

        if (record == null) {
            record = new CorpContactToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setAesKey(TokenGen.getRandomAESKey());
            record.setCreateTime(new Date());
            record.setUpdateTime(new Date());
            log.info("insert aeskey:{}", record);
            corpContactTokenMapper.insertSelective(record);
        } else {
            record.setAesKey(TokenGen.getRandomAESKey());
            record.setUpdateTime(new Date());
            log.info("update aeskey:{}", record);
            corpContactTokenMapper.updateByPrimaryKeySelective(record);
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

        // Same as rndAeskey but for the callback token; an existing token is replaced on every
        // call.
        CorpContactToken record = corpContactTokenMapper.getCryptToken(corpId);

        if (record == null) {
            record = new CorpContactToken();
            record.setBizId(bizId);
            record.setCorpId(corpId);
            record.setToken(TokenGen.getRandomToken());
            record.setCreateTime(new Date());
            record.setUpdateTime(new Date());
            log.info("insert token:{}", record);
            corpContactTokenMapper.insertSelective(record);
        } else {
            record.setToken(TokenGen.getRandomToken());
            record.setUpdateTime(new Date());
            log.info("update token:{}", record);
            corpContactTokenMapper.updateByPrimaryKeySelective(record);
        }
        return record.getToken();
    }

}
