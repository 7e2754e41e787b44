/*
 * Checks the staff login wiring when no roc.auth.strategy is set. The StaffService injected as
 * staffService is the DefaultAuthStrategy, the one injected as staffServiceImpl is
 * StaffServiceImpl, and the login interceptor holds the first. Before each test, a mock request
 * with a random session id is bound into RequestContextHolder, and it is unbound afterwards. The
 * tests log in as the built-in admin, read the user back from Redis, log out, and check which
 * credentials are refused.
 */
package com.syrizo.scrm.roc;

import static org.junit.jupiter.api.Assertions.*;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.interceptor.RocLoginInterceptor;
import com.syrizo.scrm.roc.service.StaffService;
import com.syrizo.scrm.roc.service.impl.StaffServiceImpl;
import com.syrizo.scrm.roc.strategy.DefaultAuthStrategy;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The program's own strategy (no roc.auth.strategy set): the built-in admin, its session user cached in Redis. */
@SpringBootTest(classes = Main.class)
class RocAuthConfigurationTest {
    /**
     * Two fields of the same type: Spring tells them apart by field name, as the first test
     * checks.
     */
    @Autowired
    StaffService staffService;
    @Autowired
    StaffService staffServiceImpl;
    @Autowired
    RocLoginInterceptor rocLoginInterceptor;
    @Autowired
    RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}")
    String prefix;

    MockHttpSession session;

    @BeforeEach
    void bind() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A random session id keeps each test's Redis keys apart.
        session = new MockHttpSession(null, UUID.randomUUID().toString());
        request.setSession(session);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
    }

    @AfterEach
    void unbind() {
        // Clearing the thread-bound request keeps it from leaking into later tests on this thread.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void defaultStrategyLogsInCachesReadsBackAndLogsOut() {
        // both StaffService beans resolve by name, and the interceptor holds the strategy
        assertTrue(staffService instanceof DefaultAuthStrategy);
        assertTrue(staffServiceImpl instanceof StaffServiceImpl);
        assertSame(staffService, ReflectionTestUtils.getField(rocLoginInterceptor, "staffService"));

        assertTrue(staffService.authenticate("admin", "admin#1234", session).getResult());
        assertEquals("admin", staffService.getLoginUsername());
        // The cache key is the Redis prefix, then the session id, then ROC_AUTH_ and the username.
        String key = prefix + session.getId() + "ROC_AUTH_admin";
        assertEquals("系统管理员", staffService.getUserInfo().getName());
        assertEquals("系统管理员", ((Staff) redisTemplate.opsForValue().get(key)).getName());
        // The cached entry expires no sooner than 23 hours after login.
        assertTrue(redisTemplate.getExpire(key) > 23 * 3600);

        Staff cached = new Staff();
        cached.setUsername("admin");
        cached.setName("cached-" + session.getId());
        // Overwriting the cached Staff shows that getUserInfo and getRocLoginUserInfo both read it
        // from Redis, not from a new lookup.
        redisTemplate.opsForValue().set(key, cached);
        assertEquals(cached.getName(), staffService.getUserInfo().getName());
        assertEquals(cached.getName(), staffService.getRocLoginUserInfo().getName());

        // logout removes both the Redis entry and the session attribute, after which getUserInfo
        // returns null.
        staffService.logout(session);
        assertFalse(redisTemplate.hasKey(key));
        assertNull(session.getAttribute("ROC_LOGIN_USER_NAME"));
        assertNull(staffService.getUserInfo());
    }

    @Test
    void defaultStrategyRefusesBadCredentials() {
        // A wrong password and an unknown user give the same message. A blank username and an
        // empty password each have their own message, and a single space counts as blank.
        assertEquals("用户名或密码错误", staffService.authenticate("admin", "admin", session).getMsg());
        assertEquals("用户名或密码错误", staffService.authenticate("root", "admin#1234", session).getMsg());
        assertEquals("用户名不能为空", staffService.authenticate(" ", "admin#1234", session).getMsg());
        assertEquals("密码不能为空", staffService.authenticate("admin", "", session).getMsg());
        // Refused attempts leave no login name in the session.
        assertNull(session.getAttribute("ROC_LOGIN_USER_NAME"));
        // a session attribute naming another user finds no Staff
        session.setAttribute("ROC_LOGIN_USER_NAME", "root");
        assertNull(staffService.getUserInfo());
    }
}
