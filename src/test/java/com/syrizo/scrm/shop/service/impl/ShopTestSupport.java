/*
 * Shared base for the shop service tests: before each test it inserts a fresh merchant, logs in a
 * random user of it through TestLogin and Redis, and inserts that merchant's authorised applet
 * with a token valid for two hours. The merchant's ids, the applet's appId and user name all carry
 * the per-instance uid, so rows from different tests don't meet. After each test LoginUtils.clear
 * drops the login. Subclasses talk to the WeChat-shaped server through stub, refresh an index
 * before searching, and take random numeric ids from id().
 */
package com.syrizo.scrm.shop.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

/** A logged-in user of a new merchant whose authorised WeChat mini shop (business type 0) holds a valid token. */
public abstract class ShopTestSupport {
    @Autowired protected AppletInfoMapper appletInfoMapper;
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected RedisTemplate<String, Object> redisTemplate;
    @Autowired protected RestHighLevelClient es;
    @Value("${spring.redis.key.prefix}") protected String prefix;
    @Value("${wx.api.url}") protected String wxUrl;

    /**
     * Twelve hex characters from a random UUID with its dashes removed; JUnit makes a new instance
     * for each test by default, so each test gets its own.
     */
    protected final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    protected CurrentUserInfo user;
    protected String appId;

    @BeforeEach
    void shop() {
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId("wwshop" + uid);
        b.setNum("n" + uid);
        b.setName("shop-" + uid);
        b.setType(1);
        b.setStatus(1);
        // Expires 30 days ahead (86,400,000 ms is one day).
        b.setExpireDate(new Date(System.currentTimeMillis() + 86_400_000L * 30));
        b.setIsDeleted(0);
        businessCustomerMapper.insertSelective(b);
        user = new CurrentUserInfo();
        // A random user id in [1,000,000, Long.MAX_VALUE / 2).
        user.setId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        user.setBizId(b.getId());
        user.setCorpId(b.getCorpId());
        TestLogin.login(redisTemplate, prefix, user);
        AppletInfo a = new AppletInfo();
        a.setBizId(user.getBizId());
        a.setCorpId(user.getCorpId());
        // Assigned inline so subclasses can read appId after setup.
        a.setAppId(appId = "wxs" + uid);
        a.setUserName("gh_" + uid);
        a.setAuthStatus(1);
        a.setBusinessType(0);
        a.setIsDeleted(0);
        a.setAccessToken("tok" + uid);
        // 7,200,000 ms is two hours.
        a.setTokenExpireTime(new Date(System.currentTimeMillis() + 7_200_000L));
        a.setCreateTime(new Date());
        appletInfoMapper.insertSelective(a);
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /** Posts JSON to the WeChat stand-in (a stub-only seeding route or a /product call with a token); answers its JSON. */
    protected JsonNode stub(String path, String json) throws IOException {
        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.APPLICATION_JSON);
        // The body is read as a String and parsed with a new ObjectMapper; RestTemplate throws on
        // an error status, so a failed call fails the test.
        return new ObjectMapper().readTree(new RestTemplate().postForObject(wxUrl + path, new HttpEntity<>(json, h), String.class));
    }

    protected void refresh(String index) throws IOException {
        // Without a refresh, documents just written may not show in searches yet.
        es.indices().refresh(new RefreshRequest(index), RequestOptions.DEFAULT);
    }

    protected static long id() {
        // Ten-digit ids between 1,000,000,000 and 9,000,000,000; collisions are not checked.
        return ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    }
}
