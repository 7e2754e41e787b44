/*
 * Base class of the applet service tests. Before each test it inserts a merchant with a corp id
 * built from a random uid and keeps its id; login() puts a user of that merchant into the login
 * store through TestLogin, and LoginUtils is cleared after each test. The applet helper inserts
 * applet rows for that merchant, and uid is an instance field, so each test instance gets new
 * values.
 */
package com.syrizo.scrm.applet.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

/** A merchant of its own (random corp id), a logged-in user of it, and applet rows of that merchant. */
public abstract class AppletTestSupport {
    @Autowired protected AppletInfoMapper appletInfoMapper;
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") protected String prefix;

    /**
     * The first 12 hex characters of a random UUID.
     */
    protected final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    protected final String corpId = "wwap" + uid;
    protected long bizId;

    @BeforeEach
    void merchant() {
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId(corpId);
        b.setName("biz " + uid);
        b.setStatus(1);
        b.setIsDeleted(0);
        businessCustomerMapper.insertSelective(b);
        // The id is read back after the insert, so the mapper must fill in the generated key.
        bizId = b.getId();
    }

    protected CurrentUserInfo login() {
        CurrentUserInfo u = new CurrentUserInfo();
        // A random user id from 1,000,000 up to, but not including, Long.MAX_VALUE / 2.
        u.setId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        u.setBizId(bizId);
        u.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, u);
        return u;
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /** An applet row of this merchant, authorized (1) or not, with a refresh token and no access token. */
    protected AppletInfo applet(String appId, int authStatus, int businessType) {
        AppletInfo a = new AppletInfo();
        a.setBizId(bizId);
        a.setCorpId(corpId);
        a.setAppId(appId);
        // The num draws on a second UUID, so two applets made in one test get different nums.
        a.setNum("n" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        a.setAuthStatus(authStatus);
        a.setBusinessType(businessType);
        a.setVerifyType(0);
        a.setIsDeleted(0);
        a.setRefreshToken("rt_" + uid);
        a.setStoreName("store " + appId);
        a.setCreateTime(new Date());
        appletInfoMapper.insertSelective(a);
        return a;
    }
}
