/*
 * Integration tests for the licence service. The service fetches the accounts a corp bought from
 * WeChat Work's licence API, stores one row per account, marks members and their program accounts
 * with a licence status, caches changed statuses in Redis, and answers whether a member holds a
 * licence. setUp ensures the provider token row exists and has a secret, then creates a fresh
 * business and an authorized corp. member() adds a member together with its program account, and
 * buy() posts a purchase to the API server and returns the active code.
 */
package com.syrizo.scrm.wework.license.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.QyapiProviderToken;
import com.syrizo.scrm.dal.accesstoken.mapper.QyapiProviderTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkLicenseActiveInfo;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkLicenseActiveInfoMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.license.CorpLicenseInfo;
import com.syrizo.scrm.wework.license.WeworkLicenseActiveInfoService;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/** The corp's interface licences, fetched from WeChat Work's licence API with the service provider's token. */
@SpringBootTest(classes = Main.class)
class WeworkLicenseActiveInfoServiceImplTest {
    @Autowired WeworkLicenseActiveInfoService licenseService;
    @Autowired QyapiProviderTokenMapper providerTokenMapper;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired WeworkCorpMapper weworkCorpMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired UserMapper userMapper;
    @Autowired WeworkLicenseActiveInfoMapper activeInfoMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${qyapi.corp.id}") String providerCorpId;
    @Value("${qyapi.api.url}") String apiUrl;

    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String corpId = "wwlc" + uid;
    final String authCorpId = "wpauth" + uid;
    BusinessCustomer biz;
    WeworkCorp corp;

    @BeforeEach
    void setUp() {
        // the provider's row, shared with the callback tests (which need its token and AES key)
        QyapiProviderToken t = providerTokenMapper.getAccessToken(providerCorpId);
        if (t == null) {
            t = new QyapiProviderToken();
            t.setCorpId(providerCorpId);
            t.setToken("tkprovider");
            t.setAesKey(Base64.getEncoder().encodeToString(new byte[32]).substring(0, 43));
            t.setProviderSecret("provider-secret");
            providerTokenMapper.insertSelective(t);
        } else if (t.getProviderSecret() == null) {
            t.setProviderSecret("provider-secret");
            providerTokenMapper.updateByPrimaryKeySelective(t);
        }
        biz = new BusinessCustomer();
        biz.setCorpId(corpId);
        biz.setStatus(1);
        biz.setIsDeleted(0);
        businessCustomerMapper.insertSelective(biz);
        corp = new WeworkCorp();
        corp.setBizId(biz.getId());
        corp.setCorpId(corpId);
        // WeChat Work knows this corp by authCorpId, which buy() and getCorpLicenseInfo use, while
        // the local rows are keyed by corpId.
        corp.setAuthCorpId(authCorpId);
        corp.setIsAuth(1);
        corp.setIsDeleted(0);
        weworkCorpMapper.insertSelective(corp);
    }

    /** A member with an account of the program; answers the member. */
    WeworkUser member(String name) {
        WeworkUser w = new WeworkUser();
        w.setBizId(biz.getId());
        w.setCorpId(corpId);
        w.setNum("n" + name + uid);
        w.setWeworkUserId(name + uid);
        // Licence accounts are tied to members through this open user id, both in buy() and in the
        // stored rows.
        w.setAuthUserId("open-" + name + uid);
        w.setName(name);
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        User u = new User();
        u.setBizId(biz.getId());
        u.setCorpId(corpId);
        u.setWeworkUserId(w.getWeworkUserId());
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        return w;
    }

    /** The corp buys an account of the type for the member at WeChat Work; answers its active code. */
    String buy(WeworkUser w, int type) {
        // The account type is sent as given. The fetch test shows that type 2 binds the member and
        // type 1 does not.
        Map<String, Object> body = new HashMap<>();
        body.put("corpid", authCorpId);
        body.put("userid", w.getAuthUserId());
        body.put("type", type);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return JSON.parseObject(new RestTemplate().postForObject(apiUrl + "/stub/wework/license/account",
                new HttpEntity<>(JSON.toJSONString(body), headers), String.class)).getString("active_code");
    }

    Integer licenseOf(WeworkUser w) {
        // Read again from the table, because fetch updates the stored member row, not this object.
        return weworkUserMapper.selectByPrimaryKey(w.getId()).getLicenseStatus();
    }

    Integer accountLicenseOf(WeworkUser w) {
        User u = new User();
        u.setWeworkUserId(w.getWeworkUserId());
        u.setBizId(biz.getId());
        // The same status, on the program account found by userid and business.
        return userMapper.selectOne(u).getLicenseStatus();
    }

    @Test
    void aCorpThatBoughtNothingHoldsNoLicence() {
        WeworkUser a = member("a");
        // Fetching with nothing bought stores no rows and leaves the corp's status null, yet the
        // reader below still answers 4 and 0.
        licenseService.fetch(corp);
        assertTrue(activeInfoMapper.getByCorpId(corpId).isEmpty());
        assertNull(weworkCorpMapper.selectByPrimaryKey(corp.getId()).getLicenseStatus());
        CorpLicenseInfo info = licenseService.getCorpLicenseInfo(authCorpId);
        assertEquals(4, info.getLicenseStatus(), "stopped");
        assertEquals(0, info.getAutoActiveStatus());
        assertFalse(licenseService.getWeworkUserLicenseStatus(corpId, a.getWeworkUserId()));
        assertFalse(licenseService.getHasBindingLicenseWeworkUserId(corpId).contains(a.getWeworkUserId()));
    }

    @Test
    void boughtAccountsAreFetchedAndOnlyInterworkingOnesBindMembers() {
        WeworkUser a = member("a"), b = member("b"), gone = member("gone");
        // a buys a type 2 account and b a type 1. gone has only an old local row that WeChat Work
        // does not list.
        String code = buy(a, 2);
        buy(b, 1);
        WeworkLicenseActiveInfo old = new WeworkLicenseActiveInfo();
        old.setBizId(biz.getId());
        old.setCorpId(corpId);
        old.setAuthUserId(gone.getAuthUserId());
        old.setType(2);
        old.setStatus(2);
        activeInfoMapper.insertSelective(old);

        licenseService.fetch(corp);
        List<WeworkLicenseActiveInfo> rows = activeInfoMapper.getByCorpId(corpId);
        // Sorting by id puts gone's pre-existing row first.
        rows.sort(Comparator.comparing(WeworkLicenseActiveInfo::getId));
        assertEquals(3, rows.size());
        assertEquals(-1, rows.get(0).getStatus(), "no longer at WeChat Work");
        WeworkLicenseActiveInfo ra = rows.stream().filter(r -> a.getAuthUserId().equals(r.getAuthUserId())).findFirst().get();
        assertEquals(code, ra.getActiveCode());
        assertEquals(2, ra.getStatus());
        assertEquals(2, ra.getType());
        // The expiry lies more than 364 days after activation.
        assertTrue(ra.getExpireTime().getTime() - ra.getActiveTime().getTime() > 364L * 86_400_000L);

        assertEquals(2, licenseOf(a));
        assertEquals(2, accountLicenseOf(a));
        // b's type 1 account leaves b's member status null.
        assertNull(licenseOf(b), "a base account does not bind the member");
        // gone keeps status 1 on both its member and its account, while its row moved to -1.
        assertEquals(1, licenseOf(gone));
        assertEquals(1, accountLicenseOf(gone));
        WeworkCorp fetched = weworkCorpMapper.selectByPrimaryKey(corp.getId());
        assertEquals(1, fetched.getLicenseStatus());
        assertEquals(0, fetched.getAutoActiveLicense());
        assertTrue(licenseService.getWeworkUserLicenseStatus(corpId, a.getWeworkUserId()));
        assertFalse(licenseService.getWeworkUserLicenseStatus(corpId, b.getWeworkUserId()));
        assertEquals(1, licenseService.getHasBindingLicenseWeworkUserId(corpId).size());
        // the statuses that changed are cached for the readers above
        assertEquals(2, redisTemplate.opsForHash().get("LICENSE_STATUS_CACHE_KEY_" + corpId, a.getWeworkUserId()));

        // a run again updates the rows in place
        licenseService.fetch(corp);
        // Still three rows, because a second fetch updates the rows instead of inserting new ones.
        assertEquals(3, activeInfoMapper.getByCorpId(corpId).size());
    }

    @Test
    void anExpiredBusinessIsNotFetched() {
        WeworkUser a = member("a");
        buy(a, 2);
        // With the business set to status 3, fetch skips the corp: no rows are stored and a stays
        // unmarked even though it bought an account.
        biz.setStatus(3);
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        licenseService.fetch(corp);
        assertTrue(activeInfoMapper.getByCorpId(corpId).isEmpty());
        assertNull(licenseOf(a));
    }
}
