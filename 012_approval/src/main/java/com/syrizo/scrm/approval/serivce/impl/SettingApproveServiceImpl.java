/*
 * Keeps one stored row per business (the logged-in user's bizId) that holds the corporation's
 * approval secret, a cached access token with its expiry, and the callback token and AES key. set
 * stores a secret and gets a fresh access token through ApproveTokenService. detail returns the
 * callback settings and creates the row, with a random token and AES key, on its first call.
 * rndAESKey and rndToken each regenerate one of those values, and freshApproveAccessToken
 * overwrites the cached token for a given corp. Every method except freshApproveAccessToken reads
 * the user from LoginUtils, so those methods need a logged-in request.
 */
package com.syrizo.scrm.approval.serivce.impl;

import cn.mirevo.wework.sdk.entity.AccessToken;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.setting.dto.resp.GetCorpTokenCfg;
import com.syrizo.scrm.setting.dto.req.SetCorpSecretReq;
import com.syrizo.scrm.approval.serivce.SettingApproveService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.approval.entity.CorpApproveToken;
import com.syrizo.scrm.dal.approval.mapper.CorpApproveTokenMapper;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.token.service.ApproveTokenService;
import com.syrizo.scrm.token.utils.TokenGen;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SettingApproveServiceImpl implements SettingApproveService {

    private static final Logger log = LoggerFactory.getLogger(SettingApproveServiceImpl.class);

    /**
     * The URL joins two properties and then "/callback/"; detail appends the business number and
     * "/flowStatus.json" to it.
     */
    @Value("${scrm.callback.protocol}${scrm.domain.scrm-callback}/callback/")
    private String callbackUrl;

    @Autowired
    private CorpApproveTokenMapper corpApproveTokenMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private ApproveTokenService approveTokenService;


    /**
     * Returns false only when the stored row already has the same secret and corpId, and true
     * after any insert or update. A blank secret throws IllegalArgumentException before anything
     * is read.
     */
    @Override
    public boolean set(SetCorpSecretReq params) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("set secret, corpId:{}, operatorId:{}", params.getCorpId(), user.getId());
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getSecret()), "secret为空");
        Long bizId = user.getBizId();
        String secret = params.getSecret();
        Date now = new Date();

        String corpId = user.getCorpId();
        // A non-empty corpId in the request takes precedence; otherwise the logged-in user's
        // corpId is used.
        if (StringUtils.isNotEmpty(params.getCorpId())) {
            corpId = params.getCorpId();
        }
        // The lookup is by bizId, so a null result means this business has no row yet.
        CorpApproveToken corpApproveToken = corpApproveTokenMapper.getAccessToken(bizId);
        if (Objects.isNull(corpApproveToken)) {
            // 缓存access_token
            AccessToken accessToken = approveTokenService.getAccessToken(corpId, secret);

            corpApproveToken = new CorpApproveToken();
            corpApproveToken.setBizId(bizId);
            corpApproveToken.setCorpId(corpId);
            corpApproveToken.setSecret(secret);
            corpApproveToken.setAccessToken(accessToken.getAccessToken());
            // The expiry is in seconds and is scaled to milliseconds, so an expiry of 7200 gives a
            // time of now + 7,200,000 ms, which is two hours.
            corpApproveToken.setExpireTime(new Date(now.getTime() + accessToken.getExpires() * 1000));
            corpApproveToken.setCreateTime(now);
            corpApproveToken.setUpdateTime(now);
            log.info("insert secret, bizId:{}, corpId:{}", bizId, corpId);
            corpApproveTokenMapper.insertSelective(corpApproveToken);
        }else {
            // 缓存access_token
            if (secret.equals(corpApproveToken.getSecret()) && corpId.equals(corpApproveToken.getCorpId())) {
                log.info("secret not changed");
                return false;
            }
            corpApproveToken.setCorpId(corpId);
            AccessToken accessToken = approveTokenService.getAccessToken(corpId, secret);
            corpApproveToken.setSecret(secret);
            // When the service returns the same token string, the expiry already stored is kept
            // and is not pushed forward.
            if (!accessToken.getAccessToken().equals(corpApproveToken.getAccessToken())) {
                log.info("update access_token");
                corpApproveToken.setAccessToken(accessToken.getAccessToken());
                corpApproveToken.setExpireTime(new Date(now.getTime() + accessToken.getExpires() * 1000));
            }
            corpApproveToken.setUpdateTime(now);
            // These lines clear the recorded error fields, so a failure logged for the old secret
            // no longer shows against the new one.
            corpApproveToken.setErrBizMsg("");
            corpApproveToken.setErrCode(null);
            corpApproveToken.setErrTime(null);
            corpApproveToken.setErrMsg("");
            log.info("update secret, id:{}, corpId:{}", corpApproveToken.getId(), corpId);
            // This is the full update rather than the selective one used elsewhere, so the nulled
            // error code and error time are written as well.
            corpApproveTokenMapper.updateByPrimaryKey(corpApproveToken);
        }
        return true;
    }

    @Override
    public GetCorpTokenCfg detail() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("detail, operatorId:{}", user.getId());

        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        GetCorpTokenCfg result = new GetCorpTokenCfg();

        // The row is read by bizId. If it is missing, a row is created with a token and AES key
        // but no secret, so the result carries a null secret and no corpId.
        CorpApproveToken corpApproveToken = corpApproveTokenMapper.getCryptToken(bizId);
        if (corpApproveToken == null) {
            corpApproveToken = new CorpApproveToken();
            corpApproveToken.setBizId(bizId);
            corpApproveToken.setCorpId(corpId);
            corpApproveToken.setToken(TokenGen.getRandomToken());
            corpApproveToken.setAesKey(TokenGen.getRandomAESKey());
            corpApproveToken.setCreateTime(new Date());
            corpApproveToken.setUpdateTime(new Date());
            log.info("insert secret, bizId:{}, corpId:{}", bizId, corpId);
            corpApproveTokenMapper.insertSelective(corpApproveToken);
        } else {
            result.setCorpId(corpApproveToken.getCorpId());
        }
        result.setSecret(corpApproveToken.getSecret());
        // The business number is looked up by the user's corpId, not the stored row's corpId,
        // giving a URL of the form <callbackUrl><bizNum>/flowStatus.json.
        String bizNum = businessCustomerMapper.getNumByCorpId(corpId);
        result.setCallbackUrl(callbackUrl + bizNum + "/flowStatus.json");
        result.setAeskey(corpApproveToken.getAesKey());
        result.setToken(corpApproveToken.getToken());
        return result;
    }

    @Override
    public String rndAESKey() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("rndAESKey, operatorId:{}", user.getId());

        Long bizId = user.getBizId();

        CorpApproveToken corpApproveToken = corpApproveTokenMapper.getCryptToken(bizId);
        String randomAESKey = TokenGen.getRandomAESKey();
        // When no row exists, the new key is still returned but is not saved, so a later detail
        // call will create a row with a different key.
        if (corpApproveToken != null) {
            corpApproveToken.setAesKey(randomAESKey);
            corpApproveToken.setUpdateTime(new Date());
            log.info("update aeskey, id:{}", corpApproveToken.getId());
            corpApproveTokenMapper.updateByPrimaryKeySelective(corpApproveToken);
        }

        return randomAESKey;
    }

    @Override
    public String rndToken() {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        log.info("rndToken, operatorId:{}", user.getId());

        Long bizId = user.getBizId();

        CorpApproveToken corpApproveToken = corpApproveTokenMapper.getCryptToken(bizId);
        String randomToken = TokenGen.getRandomToken();
        // As with rndAESKey, the token is saved only when a row already exists and is returned in
        // either case.
        if (corpApproveToken != null) {
            corpApproveToken.setToken(randomToken);
            corpApproveToken.setUpdateTime(new Date());
            log.info("update token, id:{}", corpApproveToken.getId());
            corpApproveTokenMapper.updateByPrimaryKeySelective(corpApproveToken);
        }

        return randomToken;
    }

    @Override
    public void freshApproveAccessToken(String corpId, AccessToken accessToken, Long updateUserId) {
        // A null token is ignored, so nothing is changed.
        if(accessToken==null){
            return;
        }
        // The row is found by corpId, and one must exist, because its id is read straight away.
        CorpApproveToken contactToken = corpApproveTokenMapper.getAccessTokenFromCorpId(corpId);
        String token = accessToken.getAccessToken();
        Date now = new Date();
        Long expires = accessToken.getExpires();
        Date expireTime = new Date(now.getTime()+expires*1000);
        // The update object carries only the id and the changed fields, so the selective update
        // touches just the token, expiry, update time and updater.
        CorpApproveToken updated = new CorpApproveToken();
        updated.setId(contactToken.getId());
        updated.setAccessToken(token);
        updated.setExpireTime(expireTime);
        updated.setUpdateTime(now);
        // A missing updater id is stored as -1.
        updated.setUpdateBy(Objects.isNull(updateUserId)?-1L:updateUserId);
        corpApproveTokenMapper.updateByPrimaryKeySelective(updated);
    }

}
