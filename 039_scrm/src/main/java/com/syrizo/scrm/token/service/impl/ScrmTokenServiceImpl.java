/*
 * Exposes two token lookups for a corp. One delegates to the agent token of
 * CustomizedTokenServiceImpl and the other to ExternalPayTokenService; neither adds caching or
 * checks of its own.
 */
package com.syrizo.scrm.token.service.impl;

import com.syrizo.scrm.common.service.ScrmTokenService;
import com.syrizo.scrm.token.service.ExternalPayTokenService;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * scrm获取token的接口
 *
 */
@Service
public class ScrmTokenServiceImpl implements ScrmTokenService {

    /**
     * Injected as the concrete CustomizedTokenServiceImpl class rather than through an interface.
     */
    @Autowired
    private CustomizedTokenServiceImpl customizedTokenService;

    @Resource
    private ExternalPayTokenService externalPayTokenService;

    public String getCustomizedAccessToken(String corpId) {
        return customizedTokenService.getAgentAccessToken(corpId);
    }

    public String getExternalPayToken(String corpId) {
        return externalPayTokenService.getAccessToken(corpId);
    }
}
