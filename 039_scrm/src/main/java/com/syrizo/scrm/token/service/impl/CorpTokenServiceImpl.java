/*
 * Returns access tokens for four per-corp token kinds, each read by corpId from its own mapper:
 * the chat secret, contact, mini program and external contact records. Every getter follows the
 * same path. It returns the stored token while that token is non-blank and its expiry lies after
 * now. Otherwise it asks RefreshTokenService for a new token using the stored secret, and hands
 * the result, which may be null, to the matching fresh* method. The fetching and storing live in
 * RefreshTokenService; this class holds only the cache check, and the getters share no state
 * beyond the injected beans.
 */
package com.syrizo.scrm.token.service.impl;

import cn.mirevo.wework.sdk.entity.AccessToken;

import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpMiniProgramToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpMiniProgramTokenMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;
import com.syrizo.scrm.token.service.CorpTokenService;
import com.syrizo.scrm.token.service.RefreshTokenService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企业Token
 */
@Service
public class CorpTokenServiceImpl implements CorpTokenService {

    private static final Logger log = LoggerFactory.getLogger(CorpTokenServiceImpl.class);

    @Autowired
    private WeworkChatSecretMapper weworkChatSecretMapper;
    @Autowired
    private CorpContactTokenMapper corpContactTokenMapper;
    @Autowired
    private CorpExternalContactTokenMapper corpExternalContactTokenMapper;
    @Autowired
    private RefreshTokenService refreshTokenService;
    @Autowired
    private CorpMiniProgramTokenMapper corpMiniProgramTokenMapper;

    /**
     * Chat token for a corp, cached in the wework_chat_secret record.
     */
    @Override
    public String getChatAccessToken(String corpId) {
        WeworkChatSecret existRecord = weworkChatSecretMapper.getAccessToken(corpId);
        // An unknown corpId yields null after a warning, with no remote call.
        if (existRecord == null) {
            log.warn("wework_chat_secret not found, corpId:{}", corpId);
            return null;
        }

        Date now = new Date();
        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();
        // The cache test needs all three conditions. A stored token whose expiry is one second in
        // the past, or whose expiry is null, always leads to a refresh.
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }

        String corpSecret = existRecord.getSecret();
        // The refresh service takes the secret first and the corpId second, which is the reverse
        // of the order used by the lookups here.
        AccessToken accessToken = refreshTokenService.getChatAccessToken(corpSecret, corpId);
        if (accessToken == null) {
            token = null;
        } else {
            token = accessToken.getAccessToken();
        }

        // This is called even when the refresh returned null, so any handling of a failed fetch is
        // left to freshChatAccessToken. The caller then receives null.
        refreshTokenService.freshChatAccessToken(corpId, accessToken);

        return token;
    }

    /**
     * Same flow as getChatAccessToken, applied to the corp_contact_token record and the contact
     * refresh methods.
     */
    @Override
    public String getContactAccessToken(String corpId) {
        CorpContactToken existRecord = corpContactTokenMapper.getAccessToken(corpId);
        if (existRecord == null) {
            log.warn("corp_contact_token not found, corpId:{}", corpId);
            return null;
        }

        Date now = new Date();
        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();
        // Expiry must lie strictly in the future; a null expiry or a blank token forces a new
        // fetch.
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }

        String corpSecret = existRecord.getSecret();
        AccessToken accessToken = refreshTokenService.getContactAccessToken(corpSecret, corpId);
        if (accessToken == null) {
            token = null;
        } else {
            token = accessToken.getAccessToken();
        }

        // Persists the contact token (or passes on a null result) before returning it to the
        // caller.
        refreshTokenService.freshContactAccessToken(corpId, accessToken);

        return token;
    }

    /**
     * Same flow applied to the mini program token record.
     */
    @Override
    public String getMiniProgramAccessToken(String corpId) {
        CorpMiniProgramToken existRecord = corpMiniProgramTokenMapper.getAccessToken(corpId);
        if (existRecord == null) {
            log.warn("mini_program_token not found, corpId:{}", corpId);
            return null;
        }

        Date now = new Date();
        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }

        String corpSecret = existRecord.getSecret();
        // The secret stored on the mini program record is what gets exchanged for a new token.
        AccessToken accessToken = refreshTokenService.getMiniProgramAccessToken(corpSecret, corpId);
        if (accessToken == null) {
            token = null;
        } else {
            token = accessToken.getAccessToken();
        }

        refreshTokenService.freshMiniProgramAccessToken(corpId, accessToken);

        return token;
    }

    /**
     * Same flow applied to the corp_external_contact_token record.
     */
    @Override
    public String getExternalContactAccessToken(String corpId) {
        CorpExternalContactToken existRecord = corpExternalContactTokenMapper.getAccessToken(corpId);
        if (existRecord == null) {
            log.warn("corp_external_contact_token not found, corpId:{}", corpId);
            return null;
        }

        Date now = new Date();
        String token = existRecord.getAccessToken();
        Date expireTime = existRecord.getExpireTime();
        if (StringUtils.isNotBlank(token) && expireTime != null && expireTime.after(now)) {
            return token;
        }

        String corpSecret = existRecord.getSecret();
        AccessToken accessToken = refreshTokenService.getExternalContactAccessToken(corpSecret, corpId);
        if (accessToken == null) {
            token = null;
        } else {
            token = accessToken.getAccessToken();
        }

        // The fresh call runs before the return, so later callers read the stored token instead of
        // refetching.
        refreshTokenService.freshExternalContactAccessToken(corpId, accessToken);

        return token;
    }

}
