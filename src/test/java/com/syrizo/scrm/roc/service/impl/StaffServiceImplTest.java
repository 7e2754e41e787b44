package com.syrizo.scrm.roc.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.service.StaffService;
import com.syrizo.scrm.roc.strategy.LdapAuthStrategy;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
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
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** StaffServiceImpl and the ldap strategy against an in-memory directory that binds users as Active Directory does. */
@SpringBootTest(classes = Main.class, properties = "roc.auth.strategy=ldap")
class StaffServiceImplTest {
    static final String BASE = "dc=scrm,dc=local";
    static final Map<String, String> UPN = new HashMap<>();
    static final InMemoryDirectoryServer SERVER = directory();

    @Autowired
    StaffService staffService;
    @Autowired
    StaffServiceImpl staffServiceImpl;
    @Autowired
    RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}")
    String prefix;

    MockHttpServletRequest request;
    MockHttpSession session;

    static InMemoryDirectoryServer directory() {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
            config.setSchema(null);
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
            config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
                @Override
                public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                    // user@domain binds as the entry of that sAMAccountName
                    SimpleBindRequest bind = request.getRequest();
                    String dn = UPN.get(bind.getBindDN());
                    if (dn != null) {
                        request.setRequest(new SimpleBindRequest(dn, bind.getPassword().getValue()));
                    }
                }
            });
            InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
            server.add("dn: " + BASE, "objectClass: domain", "dc: scrm");
            server.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
            String[][] people = {{"alice", "Alice Wang", "Pw-1"}, {"bob", "Bob Li", "Pw-2"}};
            for (String[] p : people) {
                String dn = "cn=" + p[1] + ",ou=people," + BASE;
                server.add("dn: " + dn, "objectClass: person", "cn: " + p[1], "sn: " + p[1], "name: " + p[1],
                        "sAMAccountName: " + p[0], "userPassword: " + p[2]);
                UPN.put(p[0] + "@scrm.local", dn);
            }
            server.startListening();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void ldap(DynamicPropertyRegistry registry) {
        registry.add("spring.ldap.urls", () -> "ldap://127.0.0.1:" + SERVER.getListenPort());
        registry.add("spring.ldap.base", () -> BASE);
        registry.add("spring.ldap.domainName", () -> "@scrm.local");
    }

    @AfterAll
    static void stop() {
        SERVER.shutDown(true);
    }

    @BeforeEach
    void bind() {
        request = new MockHttpServletRequest();
        session = new MockHttpSession(null, UUID.randomUUID().toString());
        request.setSession(session);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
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
        assertTrue(staffServiceImpl.authenticate("alice", "Pw-1", session).getResult());
        assertEquals("alice", session.getAttribute("ROC_LOING_USER_NAME"));
        assertEquals("Alice Wang", staffServiceImpl.getUserInfo(request, new MockHttpServletResponse()).getName());
        String key = prefix + session.getId() + "ROC_LOGIN_KEY_alice";
        assertEquals("alice", ((Staff) redisTemplate.opsForValue().get(key)).getSAMAccountName());
        assertTrue(redisTemplate.getExpire(key) > 29 * 24 * 3600);
        assertEquals("Alice Wang", staffServiceImpl.getRocLoginUserInfo().getName());
        assertEquals("[Alice Wang, Bob Li]",
                staffServiceImpl.getAllStaff().stream().map(Staff::getName).sorted().collect(Collectors.toList()).toString());

        staffServiceImpl.logout(session);
        assertFalse(redisTemplate.hasKey(key));
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(staffServiceImpl.getUserInfo(request, response));
        assertEquals(401, response.getStatus());
        assertTrue(response.getContentAsString().contains("用户未登录"));
    }

    @Test
    void ldapStrategyLogsInByDirectoryBind() {
        assertTrue(staffService instanceof LdapAuthStrategy);
        assertTrue(staffService.authenticate("bob", "Pw-2", session).getResult());
        assertEquals("bob", session.getAttribute("ROC_LOGIN_USER_NAME"));
        assertEquals("Bob Li", staffService.getUserInfo().getName());
        assertEquals("Bob Li", ((Staff) redisTemplate.opsForValue().get(prefix + session.getId() + "ROC_AUTH_bob")).getName());
        staffService.logout(session);
        assertNull(staffService.getRocLoginUserInfo());
    }

    @Test
    void wrongPasswordAndUnknownUserAreRefused() {
        for (StaffService s : new StaffService[]{staffService, staffServiceImpl}) {
            assertEquals("用户名或密码错误", s.authenticate("alice", "Pw-2", session).getMsg());
            assertFalse(s.authenticate("carol", "Pw-1", session).getResult());
            assertEquals("密码不能为空", s.authenticate("alice", " ", session).getMsg());
            assertNull(s.getStaffByUsername("carol"));
        }
        assertNull(session.getAttribute("ROC_LOGIN_USER_NAME"));
        assertNull(session.getAttribute("ROC_LOING_USER_NAME"));
    }
}
