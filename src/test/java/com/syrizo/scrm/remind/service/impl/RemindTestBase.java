package com.syrizo.scrm.remind.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * A merchant of a new corp, its members (wework_user), system users and a logged-in user; the app messages the
 * corp's customized app sent are read back from the message stand-in.
 */
abstract class RemindTestBase {
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired UserMapper userMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${qyapi.customized.id}") String customizedId;
    @Value("${qyapi.api.url}") String apiUrl;

    /**
     * Twelve hex characters from a random UUID make the corp id and every number unique to this
     * test instance, so probes never match rows from other runs.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String corpId = "wwrm" + uid;
    Long bizId;

    /** The merchant (with the given id, else a new one). */
    BusinessCustomer biz(Long id) {
        // A null id lets the insert choose one; bizId is read back after the insert.
        BusinessCustomer b = new BusinessCustomer();
        b.setId(id);
        b.setCorpId(corpId);
        b.setName("biz-" + uid);
        b.setIsDeleted(0);
        businessCustomerMapper.insertSelective(b);
        bizId = b.getId();
        return b;
    }

    /** The corp's customized app is authorized, as app agentId (null: none). */
    void authorize(Integer agentId) {
        // isAuth 1 with the configured suite id marks the corp's customized app as authorized. A
        // null agent id makes WeWork refuse sends.
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setBizId(bizId);
        t.setCorpId(corpId);
        t.setSuiteId(customizedId);
        t.setPermanentCode("permanent-" + uid);
        t.setAgentId(agentId);
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
    }

    /** A member of the corp: num "n{name}{uid}", userid "u{name}{uid}". */
    WeworkUser member(String name) {
        WeworkUser w = new WeworkUser();
        w.setBizId(bizId);
        w.setCorpId(corpId);
        w.setNum("n" + name + uid);
        w.setWeworkUserId("u" + name + uid);
        w.setName(name);
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        return w;
    }

    /** A system user of the merchant, bound to the member's userid (may be null). */
    User user(String name, String weworkUserId) {
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setName(name);
        u.setWeworkUserId(weworkUserId);
        u.setEnabled(1);
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        return u;
    }

    void login(User u) {
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(u.getId());
        info.setBizId(bizId);
        info.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, info);
    }

    /** The app messages the stand-in accepted from the corp, oldest first. */
    List<JsonNode> messages() throws Exception {
        // Messages are fetched per corp id, so a test sees only what its own corp sent.
        String json = new RestTemplate().getForObject(apiUrl + "/stub/wework/agent_messages?corpid={c}", String.class, corpId);
        List<JsonNode> list = new ArrayList<>();
        new ObjectMapper().readTree(json).forEach(list::add);
        return list;
    }

    /** Waits (5 s at most) until the corp has count messages. */
    List<JsonNode> awaitMessages(int count) throws Exception {
        // After the deadline this returns whatever arrived; the caller asserts the count.
        long deadline = System.currentTimeMillis() + 5000;
        List<JsonNode> list = messages();
        while (list.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            list = messages();
        }
        return list;
    }
}
