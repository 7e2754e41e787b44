/*
 * Declares the authorization lifecycle handlers for the customized app (create, change, cancel and
 * permanent code reset) plus two status lookups.
 */
package com.syrizo.scrm.callback.service;

import cn.mirevo.wework.sdk.callback.suite.auth.CancelAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.ChangeAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.CreateAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.ResetPermanentCode;

public interface CustomizedAuthService {

    Integer getAuthStatus();

    /**
     * Variant of getAuthStatus scoped by a caller-supplied key.
     */
    Integer getAuthStatus(String key);

    void createAuth(CreateAuth event);

    void changeAuth(ChangeAuth event);

    void cancelAuth(CancelAuth event);

    void resetPermanentCode(ResetPermanentCode event);
}
