/*
 * Tests submitting permission lists and checking path access as a logged-in user. Before each test
 * a user with a random id and the single menu code a:<uid> is logged in through TestLogin, and the
 * login is cleared after. Built permissions put the per-instance uid into their code and path, so
 * reads by code find only this instance's rows.
 */
package com.syrizo.scrm.external.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.permission.entity.Permission;
import com.syrizo.scrm.dal.permission.mapper.PermissionMapper;
import com.syrizo.scrm.external.dto.permission.CheckPermissionReqDto;
import com.syrizo.scrm.external.service.ExternalPermissionService;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** ExternalPermissionServiceImpl takes the permission lists other systems report and checks a user's access to a path. */
@SpringBootTest(classes = Main.class)
class ExternalPermissionServiceImplTest {
    @Autowired ExternalPermissionService externalPermissionService;
    @Autowired PermissionMapper permissionMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * Twelve hex characters of a random UUID; JUnit makes a new instance per test by default, so
     * each test has its own uid.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    CurrentUserInfo user;

    @BeforeEach
    void login() {
        user = new CurrentUserInfo();
        // A positive random id, later compared with createBy and updateBy.
        user.setId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        // Only code a is granted; f is registered but not granted, which the access test relies
        // on.
        user.setMenuCodes(Collections.singleton("a:" + uid));
        TestLogin.login(redisTemplate, prefix, user);
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    Permission p(String code, String name) {
        Permission p = new Permission();
        p.setSystemId(7L);
        p.setCode(code + ":" + uid);
        p.setName(name);
        // For example, code a gives the path "/a/<uid>", which is what checkPermission is given.
        p.setPath("/" + code + "/" + uid);
        return p;
    }

    Permission stored(String code) {
        Permission probe = new Permission();
        probe.setCode(code + ":" + uid);
        // Returns null when no row has the code, as the duplicate test expects for e.
        return permissionMapper.selectOne(probe);
    }

    @Test
    void reportedPermissionsAreAddedThenUpdatedInPlace() {
        externalPermissionService.submitPermissionList(Arrays.asList(p("a", "A"), p("b", "B")));
        Permission a = stored("a");
        assertEquals("A", a.getName());
        assertEquals("/a/" + uid, a.getPath());
        // Both the creator and the updater are the logged-in user's id.
        assertEquals(user.getId(), a.getCreateBy());
        assertEquals(user.getId(), stored("b").getUpdateBy());

        // b renamed and c new: b keeps its row, c is added.
        Long bId = stored("b").getId();
        externalPermissionService.submitPermissionList(Arrays.asList(p("b", "B2"), p("c", "C")));
        assertEquals(bId, stored("b").getId());
        assertEquals("B2", stored("b").getName());
        assertEquals("C", stored("c").getName());
        // a is not in the second list yet keeps its row and name, so a submission does not remove
        // unlisted permissions.
        assertEquals("A", stored("a").getName());
    }

    @Test
    void repeatedCodeWritesNothing() {
        // d appears twice: the whole list is rejected with a message naming the repeated code, and
        // e, though valid, is not stored.
        BusinessException e = assertThrows(BusinessException.class,
                () -> externalPermissionService.submitPermissionList(Arrays.asList(p("d", "D"), p("e", "E"), p("d", "D2"))));
        assertTrue(e.getMessage().contains("d:" + uid));
        assertNull(stored("e"));
    }

    @Test
    void accessNeedsTheMenuOfARegisteredPath() {
        externalPermissionService.submitPermissionList(Arrays.asList(p("a", "A"), p("f", "F")));
        // a's path is allowed through the user's menu code, while f's registered path has no
        // matching menu code.
        assertTrue(externalPermissionService.checkPermission(check("/a/" + uid)));
        assertFalse(externalPermissionService.checkPermission(check("/f/" + uid)));
        // A path that no permission names is open.
        assertTrue(externalPermissionService.checkPermission(check("/nowhere/" + uid)));
        // A blank url is rejected with IllegalArgumentException rather than treated as an unnamed
        // path.
        assertThrows(IllegalArgumentException.class, () -> externalPermissionService.checkPermission(check(" ")));
    }

    CheckPermissionReqDto check(String url) {
        CheckPermissionReqDto req = new CheckPermissionReqDto();
        req.setUrl(url);
        return req;
    }
}
