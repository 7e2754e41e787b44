package com.syrizo.scrm.common.service;

/**
 * Access tokens of a corp that other programs of the platform ask for.
 */
public interface ScrmTokenService {

    /**
     * The access token of the corp's customized app, or null when the corp has not authorized it.
     */
    String getCustomizedAccessToken(String corpId);

    /**
     * The access token of the corp's external payment, or null when none is configured.
     */
    String getExternalPayToken(String corpId);
}
