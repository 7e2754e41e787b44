/*
 * Base for the shop sync tests. Before each test it inserts a new business customer and an
 * authorised applet_info row for it, which gives fresh appId, bizId and corpId values that the
 * subclasses filter on. It also posts test items as JSON to the WeChat shop endpoint, builds pull
 * beans with a status filter, and polls for background work to finish.
 */
package com.syrizo.scrm.shop.service.datasync;

import com.syrizo.scrm.applet.service.shopdatasync.AbstractPullService;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.client.RestTemplate;

/** An authorised shop (applet_info with a valid token) of a new business, and items put in the WeChat shop stand-in. */
abstract class ShopSyncTestSupport {
    @Autowired protected ApplicationContext context;
    @Autowired protected AppletInfoMapper appletInfoMapper;
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected StringRedisTemplate redis;
    @Value("${wx.api.url}") protected String wxUrl;
    /**
     * Set anew by shop() before each test, so one test's rows and Redis keys do not meet
     * another's.
     */
    protected String appId;
    protected Long bizId;
    protected String corpId;

    @BeforeEach
    void shop() {
        BusinessCustomer biz = new BusinessCustomer();
        biz.setCorpId("wwshop" + uid());
        biz.setIsDeleted(0);
        businessCustomerMapper.insertSelective(biz);
        bizId = biz.getId();
        corpId = biz.getCorpId();
        appId = "wxs" + uid();
        AppletInfo info = new AppletInfo();
        info.setBizId(bizId);
        info.setCorpId(corpId);
        info.setAppId(appId);
        // Auth status 1 and the token tok<appId>, which expires a day from now.
        info.setAuthStatus(1);
        info.setBusinessType(0);
        info.setIsDeleted(0);
        info.setNum(uid());
        info.setAccessToken("tok" + appId);
        info.setTokenExpireTime(DateUtils.addDays(new Date(), 1));
        info.setCreateTime(new Date());
        appletInfoMapper.insertSelective(info);
    }

    static String uid() {
        // The first 16 hex digits of a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** A random id above any the stand-in's other users are likely to put. */
    static long id() {
        // From 1,000,000,000 inclusive up to 9,000,000,000,000 exclusive.
        return ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000_000L);
    }

    /**
     * Posts json to <wx.api.url>/stub/wechat/shop/<kind>, where kind is for example order, spu,
     * sku, coupon or fund_flow. The response body is ignored.
     */
    void put(String kind, String json) {
        new RestTemplate().postForObject(wxUrl + "/stub/wechat/shop/" + kind,
                new org.springframework.http.HttpEntity<>(json, jsonHeaders()), String.class);
    }

    private static org.springframework.http.HttpHeaders jsonHeaders() {
        org.springframework.http.HttpHeaders h = new org.springframework.http.HttpHeaders();
        h.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);
        return h;
    }

    /** A pull bean as the dispatcher makes it (prototype), with one status filter. */
    <T extends AbstractPullService> T pull(Class<T> type, Integer status) {
        // A null status clears the map. Otherwise the bean gets a mutable HashMap copy that holds
        // only status.
        T bean = context.getBean(type);
        bean.setExtParamMap(status == null ? null : new java.util.HashMap<>(Collections.singletonMap("status", status)));
        return bean;
    }

    /** Waits up to 30 s for work queued on ThreadTools' pool. */
    static void await(Supplier<Boolean> done) throws InterruptedException {
        // Up to 150 checks 200 ms apart, so 30 s at most. A null from done counts as not done, and
        // on timeout the method returns without failing.
        for (int i = 0; i < 150 && !Boolean.TRUE.equals(done.get()); i++) {
            Thread.sleep(200);
        }
    }
}
