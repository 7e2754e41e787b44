/*
 * Base class for login and permission tests. Before each test it inserts a fresh BusinessCustomer
 * and binds a new MockHttpSession to LoginUtils; after each test it clears LoginUtils. Its helpers
 * insert the corp authorization, members, accounts and system roles for that biz, all keyed on its
 * id and corp id. One helper fetches a QR login code from the WeChat Work stub's route. The uid
 * suffix keeps each test's rows apart in a shared database.
 */
package com.syrizo.scrm.permission.service.impl;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.client.RestTemplate;

/**
 * A biz of its own (trial, synchronized, an applicant, not expired) and this thread's web session, as a login request
 * has it; members, users and system roles are added by each test.
 */
public abstract class LoginTestSupport {
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected WeworkCorpMapper weworkCorpMapper;
    @Autowired protected WeworkUserMapper weworkUserMapper;
    @Autowired protected UserMapper userMapper;
    @Autowired protected RoleMapper roleMapper;
    @Autowired protected UserRoleMapper userRoleMapper;
    @Autowired protected RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") protected String prefix;
    @Value("${qyapi.api.url}") protected String apiUrl;

    /**
     * Twelve hex characters of a random UUID. JUnit 5 creates a new instance per test method by
     * default, so each test gets its own suffix.
     */
    protected final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    protected BusinessCustomer biz;
    protected MockHttpSession session;

    @BeforeEach
    void bizAndSession() {
        biz = new BusinessCustomer();
        biz.setNum("num" + uid);
        biz.setCorpId("wwlg" + uid);
        biz.setAuthCorpId("wplg" + uid);
        biz.setName("biz-" + uid);
        biz.setType(1);
        biz.setStatus(1);
        biz.setSyncStatus(1);
        biz.setApplyWeworkUserId("woadmin" + uid);
        // Thirty days ahead: 30 × 86,400,000 ms is 2,592,000,000, more than int can hold, so the
        // literal 30L makes the product long.
        biz.setExpireDate(new Date(System.currentTimeMillis() + 30L * 86400_000L));
        biz.setIsDeleted(0);
        // The helpers below read biz.getId(), so this insert must fill the generated key back into
        // biz.
        businessCustomerMapper.insertSelective(biz);
        // A new random session id with no servlet context, so no two tests share a session.
        session = new MockHttpSession(null, UUID.randomUUID().toString());
        // Clears before binding, so nothing an earlier test left on this thread carries over.
        LoginUtils.clear();
        LoginUtils.setSession(session);
    }

    @AfterEach
    void clearLogin() {
        // Leaves this thread with no login state for the next test that runs on it.
        LoginUtils.clear();
    }

    /** An 11-digit mobile number of its own. */
    protected static String mobile() {
        // nextInt gives 0 to 99,999,999, which is zero-padded to eight digits: 42 becomes
        // "13900000042", always 11 digits.
        return "139" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
    }

    /** The biz's authorization of the app (wework_corp), under its corp and auth corp ids. */
    protected WeworkCorp corp(int isAuth, Date deauthTime) {
        // Both corp ids are copied from the biz, so a lookup by either one finds this row; the
        // caller chooses isAuth and deauthTime.
        WeworkCorp corp = new WeworkCorp();
        corp.setBizId(biz.getId());
        corp.setCorpId(biz.getCorpId());
        corp.setAuthCorpId(biz.getAuthCorpId());
        corp.setIsAuth(isAuth);
        corp.setDeauthTime(deauthTime);
        corp.setIsDeleted(0);
        weworkCorpMapper.insertSelective(corp);
        return corp;
    }

    /** A member of the corp who authorized the app and is synchronized, QR login not enabled yet. */
    protected WeworkUser member(String weworkUserId, String authUserId, String mobile) {
        WeworkUser member = new WeworkUser();
        // The member number is derived from weworkUserId, so callers must pass a distinct id for
        // each member.
        member.setNum("wu" + weworkUserId);
        member.setBizId(biz.getId());
        member.setCorpId(biz.getCorpId());
        member.setWeworkUserId(weworkUserId);
        member.setAuthUserId(authUserId);
        member.setName("member-" + weworkUserId);
        member.setMobile(mobile);
        member.setIsAgentAuth(1);
        member.setSyncStatus(3);
        member.setEnableQrcode(0);
        member.setIsDeleted(0);
        weworkUserMapper.insertSelective(member);
        return member;
    }

    /** An enabled account of the biz. */
    protected User user(String weworkUserId, String mobile, int isOpen) {
        User user = new User();
        // Each user gets its own random 16-character number, because one test may create several
        // users under the same uid.
        user.setNum("un" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        user.setBizId(biz.getId());
        user.setCorpId(biz.getCorpId());
        user.setWeworkUserId(weworkUserId);
        user.setMobile(mobile);
        user.setName("user-" + uid);
        user.setEnabled(1);
        user.setIsOpen(isOpen);
        user.setIsSystem(0);
        user.setIsDeleted(0);
        userMapper.insertSelective(user);
        return user;
    }

    /** A system role of the corp: type 1 administrator, 2 normal member. */
    protected Role role(int type) {
        Role role = new Role();
        role.setBizId(biz.getId());
        role.setCorpId(biz.getCorpId());
        role.setName("role" + type + "-" + uid);
        role.setType(type);
        // Marked as a system role of this biz and corp; the name carries type and uid so it stays
        // distinct.
        role.setIsSystem(1);
        role.setIsDeleted(0);
        roleMapper.insertSelective(role);
        return role;
    }

    /**
     * Returns every role link of the user, whatever its role.
     */
    protected List<UserRole> rolesOf(Long userId) {
        UserRole probe = new UserRole();
        probe.setUserId(userId);
        return userRoleMapper.select(probe);
    }

    /** The code WeChat Work hands a member who scans the login QR code (stand-in's route). */
    protected String loginCode(String corpId, String userId, String openUserId, String avatar) {
        Map<String, Object> body = new HashMap<>();
        body.put("corpid", corpId);
        body.put("userid", userId);
        body.put("open_userid", openUserId);
        body.put("avatar", avatar);
        return new RestTemplate().postForObject(apiUrl + "/stub/wework/login_code", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8),
                JsonNode.class).get("auth_code").asText();
    }
}
