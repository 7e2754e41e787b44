/*
 * Runs the context with the ldap strategy and compares it with StaffServiceImpl over the same
 * directory. Before each test, two persons with unique account names are bound through
 * LdapTemplate. A mock request with a random session id is bound into RequestContextHolder, and
 * LoginUtils is cleared and given that session; both are cleared again afterwards.
 * StaffServiceImpl keeps the login under the ROC_LOING_USER_NAME attribute and caches Staff under
 * ROC_LOGIN_KEY_. The ldap strategy uses ROC_LOGIN_USER_NAME and ROC_AUTH_, so each test checks
 * the keys of the service it calls.
 */
package com.syrizo.scrm.roc.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.service.StaffService;
import com.syrizo.scrm.roc.strategy.LdapAuthStrategy;
import java.util.UUID;
import java.util.stream.Collectors;
import javax.naming.directory.BasicAttributes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** StaffServiceImpl and the ldap strategy against the directory servers.sh starts (spring.ldap.urls), which binds user@domain as Active Directory does. */
@SpringBootTest(classes = Main.class, properties = "roc.auth.strategy=ldap")
class StaffServiceImplTest {
    /**
     * An eight-character hex suffix from a random UUID keeps this run's accounts and names apart
     * from persons bound by other runs.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    final String alice = "alice" + uid;
    final String bob = "bob" + uid;

    @Autowired
    StaffService staffService;
    @Autowired
    StaffServiceImpl staffServiceImpl;
    @Autowired
    RedisTemplate<String, Object> redisTemplate;
    @Autowired
    LdapTemplate ldapTemplate;
    @Value("${spring.redis.key.prefix}")
    String prefix;

    MockHttpServletRequest request;
    MockHttpSession session;

    /** A person of the directory, added over LDAP. */
    void person(String account, String name, String password) {
        // BasicAttributes(true) ignores case in attribute ids. The entry is bound at cn=name
        // relative to the template's base, with sAMAccountName as the login account and
        // userPassword as its password.
        BasicAttributes attrs = new BasicAttributes(true);
        attrs.put("objectClass", "person");
        attrs.put("cn", name);
        attrs.put("sn", name);
        attrs.put("name", name);
        attrs.put("sAMAccountName", account);
        attrs.put("userPassword", password);
        ldapTemplate.bind("cn=" + name, null, attrs);
    }

    @BeforeEach
    void bind() {
        person(alice, "Alice " + uid, "Pw-1");
        person(bob, "Bob " + uid, "Pw-2");
        request = new MockHttpServletRequest();
        session = new MockHttpSession(null, UUID.randomUUID().toString());
        request.setSession(session);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
        // LoginUtils is cleared before the session is set, so no login state from an earlier test
        // remains.
        LoginUtils.clear();
        LoginUtils.setSession(session);
    }

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
        LoginUtils.clear();
    }

    @Test
    void staffServiceImplLogsInFromDirectoryCachesAndLogsOut() throws Exception {
        assertTrue(staffServiceImpl.authenticate(alice, "Pw-1", session).getResult());
        // StaffServiceImpl stores the account name in the session under its own attribute.
        assertEquals(alice, session.getAttribute("ROC_LOING_USER_NAME"));
        assertEquals("Alice " + uid, staffServiceImpl.getUserInfo(request, new MockHttpServletResponse()).getName());
        String key = prefix + session.getId() + "ROC_LOGIN_KEY_" + alice;
        assertEquals(alice, ((Staff) redisTemplate.opsForValue().get(key)).getSAMAccountName());
        // Its cache entry expires no sooner than 29 days after login.
        assertTrue(redisTemplate.getExpire(key) > 29 * 24 * 3600);
        assertEquals("Alice " + uid, staffServiceImpl.getRocLoginUserInfo().getName());
        // getAllStaff lists the directory's persons. Filtering on the uid suffix keeps only this
        // run's two, sorted by name.
        assertEquals("[Alice " + uid + ", Bob " + uid + "]", staffServiceImpl.getAllStaff().stream().map(Staff::getName)
                .filter(n -> n.endsWith(uid)).sorted().collect(Collectors.toList()).toString());

        staffServiceImpl.logout(session);
        assertFalse(redisTemplate.hasKey(key));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Once logged out, getUserInfo returns null and also writes a 401 response whose body
        // carries the not-logged-in message.
        assertNull(staffServiceImpl.getUserInfo(request, response));
        assertEquals(401, response.getStatus());
        assertTrue(response.getContentAsString().contains("用户未登录"));
    }

    @Test
    void ldapStrategyLogsInByDirectoryBind() {
        assertTrue(staffService instanceof LdapAuthStrategy);
        // Logging in through the strategy sets ROC_LOGIN_USER_NAME and the ROC_AUTH_ cache key,
        // not StaffServiceImpl's attribute and key.
        assertTrue(staffService.authenticate(bob, "Pw-2", session).getResult());
        assertEquals(bob, session.getAttribute("ROC_LOGIN_USER_NAME"));
        assertEquals("Bob " + uid, staffService.getUserInfo().getName());
        assertEquals("Bob " + uid, ((Staff) redisTemplate.opsForValue().get(prefix + session.getId() + "ROC_AUTH_" + bob)).getName());
        staffService.logout(session);
        // After logout the strategy no longer finds a logged-in user.
        assertNull(staffService.getRocLoginUserInfo());
    }

    @Test
    void wrongPasswordAndUnknownUserAreRefused() {
        // Both services must refuse the same inputs in the same way.
        for (StaffService s : new StaffService[]{staffService, staffServiceImpl}) {
            assertEquals("用户名或密码错误", s.authenticate(alice, "Pw-2", session).getMsg());
            assertFalse(s.authenticate("carol" + uid, "Pw-1", session).getResult());
            // A password of a single space counts as empty.
            assertEquals("密码不能为空", s.authenticate(alice, " ", session).getMsg());
            // An account missing from the directory gives null rather than an exception.
            assertNull(s.getStaffByUsername("carol" + uid));
        }
        // No refused attempt sets either session attribute.
        assertNull(session.getAttribute("ROC_LOGIN_USER_NAME"));
        assertNull(session.getAttribute("ROC_LOING_USER_NAME"));
    }
}
