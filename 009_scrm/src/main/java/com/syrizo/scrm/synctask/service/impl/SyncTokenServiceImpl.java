/*
 * Resolves the access tokens that a sync task needs for one authorized corp: a suite access token
 * from SuiteTokenService and an agent access token from CustomizedTokenService, both looked up by
 * the same auth corp id. The contact and external-contact lookups run the same checks in the same
 * order. The suite token is fetched and checked first, so a missing agent token is reported only
 * when the suite token exists. Either gap ends in a BusinessException.
 */
package com.syrizo.scrm.synctask.service.impl;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.synctask.service.SyncTokenService;
import com.syrizo.scrm.synctask.service.dto.AccessTokenDto;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import com.syrizo.scrm.token.service.SuiteTokenService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Deprecated
public class SyncTokenServiceImpl implements SyncTokenService {

    private static final Logger log = LoggerFactory.getLogger(SyncTokenServiceImpl.class);

    @Autowired
    private SuiteTokenService suiteTokenService;

    @Autowired
    private CustomizedTokenService customizedTokenService;

    @Override
    public AccessTokenDto getContactToken(String authCorpId) {
        String suiteAccessToken = suiteTokenService.getSuiteAccessToken(authCorpId);
        // Only null is rejected here, so an empty suite token passes. The agent token below is
        // checked with isBlank, which also rejects empty and whitespace-only values.
        if (suiteAccessToken == null) {
            log.warn("corp_suite_token not found, corpId:{}", authCorpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "corp_suite_token not found");
        }
        String agentAccessToken = customizedTokenService.getAgentAccessToken(authCorpId);
        if (StringUtils.isBlank(agentAccessToken)) {
            log.warn("企业未授权代开发自建应用");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权代开发自建应用");
        }
        // The agent token goes first and the suite token second in the constructor, and the third
        // argument is false in both lookups.
        return new AccessTokenDto(agentAccessToken, suiteAccessToken, false);
    }

    @Override
    public AccessTokenDto getExternalContactToken(String authCorpId) {
        String suiteAccessToken = suiteTokenService.getSuiteAccessToken(authCorpId);
        if (suiteAccessToken == null) {
            log.warn("corp_suite_token not found, corpId:{}", authCorpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "corp_suite_token not found");
        }
        String agentAccessToken = customizedTokenService.getAgentAccessToken(authCorpId);
        if (StringUtils.isBlank(agentAccessToken)) {
            log.warn("未授权代开发自建应用");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权代开发自建应用");
        }
        return new AccessTokenDto(agentAccessToken, suiteAccessToken, false);
    }

    @Override
    public String getSuiteToken(String authCorpId) {
        // Unlike the two lookups above, this makes no check, so a null from the suite token
        // service reaches the caller as is.
        return suiteTokenService.getSuiteAccessToken(authCorpId);
    }
}
