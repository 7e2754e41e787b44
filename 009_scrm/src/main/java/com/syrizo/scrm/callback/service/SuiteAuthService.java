/*
 * Declares suite authorization handling. It covers a create-auth from an auth code that returns a
 * String, event-driven create, change and cancel, corp id reconciliation between business customer
 * records, and per-business initialization.
 */
package com.syrizo.scrm.callback.service;

import cn.mirevo.wework.sdk.callback.suite.auth.CancelAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.ChangeAuth;
import cn.mirevo.wework.sdk.callback.suite.auth.CreateAuth;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;

public interface SuiteAuthService {

    /**
     * Unlike the event overload below, this one takes the auth code and caller details directly
     * and returns a value.
     */
    String createAuth(String suiteId, String authCode, String state, String mobile);

    void createAuth(CreateAuth event);

    void changeAuth(ChangeAuth event);

    void cancelAuth(CancelAuth event);

    void resetCorpIdByAuthCorpId(Long bizId, String authCorpId, String authUserId, String corpId, String weworkUserId);

    /**
     * Takes both the existing and the newly authorized business records along with the corp and
     * user ids.
     */
    void resetAuthCorpIdByCorpId(BusinessCustomer existBiz, BusinessCustomer authBiz, String authCorpId, String authUserId, String corpId, String weworkUserId);

    void initBiz(Long bizId);
}
