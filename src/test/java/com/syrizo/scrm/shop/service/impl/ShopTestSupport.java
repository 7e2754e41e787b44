package com.syrizo.scrm.shop.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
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

/** A logged-in user of a new biz whose authorised WeChat mini shop (business type 0) holds a valid token. */
public abstract class ShopTestSupport {
    @Autowired protected AppletInfoMapper appletInfoMapper;
    @Autowired protected RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") protected String prefix;

    protected final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    protected CurrentUserInfo user;
    protected String appId;

    @BeforeEach
    void shop() {
        user = new CurrentUserInfo();
        user.setId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        user.setBizId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        user.setCorpId("wwshop" + uid);
        TestLogin.login(redisTemplate, prefix, user);
        AppletInfo a = new AppletInfo();
        a.setBizId(user.getBizId());
        a.setCorpId(user.getCorpId());
        a.setAppId(appId = "wxs" + uid);
        a.setAuthStatus(1);
        a.setBusinessType(0);
        a.setIsDeleted(0);
        a.setAccessToken("tok" + uid);
        a.setTokenExpireTime(new Date(System.currentTimeMillis() + 7_200_000L));
        a.setCreateTime(new Date());
        appletInfoMapper.insertSelective(a);
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    protected static long id() {
        return ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    }
}
