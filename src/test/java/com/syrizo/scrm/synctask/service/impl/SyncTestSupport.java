/*
 * Seeds the rows the sync tests depend on and forwards raw API calls for them. corp creates a
 * business and, unless given null, an authorized customized-app token row with the chosen dev
 * status; user adds a member to that business; post sends a JSON body to the configured API base
 * URL. uid supplies the random suffixes that keep ids unique across runs sharing one database.
 */
package com.syrizo.scrm.synctask.service.impl;

import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/** Test helper of the sync jobs: a business whose customized app is authorized, members, stand-in seeding. */
@Component
public class SyncTestSupport {
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Value("${qyapi.customized.id}") String customizedId;
    /**
     * Base URL that post prefixes to each path.
     */
    @Value("${qyapi.api.url}") String apiUrl;

    /**
     * A random UUID has 32 hex digits once its dashes are removed; the first 16 are kept as a
     * short unique suffix.
     */
    public static String uid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** A business with an authorized customized app in the given dev status (null: no token row). */
    public BusinessCustomer corp(Integer devStatus) {
        BusinessCustomer b = new BusinessCustomer();
        // The random suffix gives each test its own corp id, so tests never see each other's rows.
        b.setCorpId("wwsy" + uid());
        b.setIsDeleted(0);
        // insertSelective fills in the generated id, which the token row and the callers read
        // right after.
        businessCustomerMapper.insertSelective(b);
        // With null no token row is written, which is how tests model a corp that never authorized
        // the customized app.
        if (devStatus != null) {
            CorpCustomizedToken t = new CorpCustomizedToken();
            t.setBizId(b.getId());
            t.setCorpId(b.getCorpId());
            t.setSuiteId(customizedId);
            // The business id makes the permanent code unique per corp.
            t.setPermanentCode("permanent-" + b.getId());
            t.setIsAuth(1);
            t.setDevStatus(devStatus);
            tokenMapper.insertSelective(t);
        }
        return b;
    }

    public WeworkUser user(BusinessCustomer b, String userId) {
        WeworkUser u = new WeworkUser();
        u.setBizId(b.getId());
        u.setCorpId(b.getCorpId());
        u.setWeworkUserId(userId);
        // The num joins user id and business id, so the same user id in two corps gives two
        // different nums.
        u.setNum(userId + "-" + b.getId());
        u.setIsDeleted(0);
        weworkUserMapper.insertSelective(u);
        return u;
    }

    /** POSTs a JSON body to the stand-in (path with its query). */
    public String post(String path, String json) {
        org.springframework.http.HttpHeaders h = new org.springframework.http.HttpHeaders();
        h.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);
        // A new RestTemplate per call; the response body comes back as a raw string for the caller
        // to parse.
        return new RestTemplate().postForObject(apiUrl + path, new org.springframework.http.HttpEntity<>(json, h), String.class);
    }
}
