/*
 * Drives AccessInterceptor.preHandle and ExternalAccessInterceptor.preHandle directly with mock
 * requests, against rows inserted for a fresh business, wework member, user and permission. setUp
 * builds that data and a matching CurrentUserInfo. call stores info through TestLogin and attaches
 * the returned session id, so each check sees the current state of both the database rows and
 * info. Tests change those rows or info in sequence and read the status code and JSON body of each
 * refusal. The last test asks the real handler mappings which interceptors they attach to a URI.
 */
package com.syrizo.scrm.common.perm.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syrizo.common.annotation.LoginNeedless;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.callback.controller.SuiteCallback;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.Permission;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.PermissionMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.util.Collections;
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
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.ServletRequestPathUtils;

/** Login and permission checks of AccessInterceptor / ExternalAccessInterceptor (AccessPermitServiceImpl behind them). */
@SpringBootTest(classes = Main.class)
class AccessInterceptorTest {
    @Autowired AccessInterceptor accessInterceptor;
    @Autowired ExternalAccessInterceptor externalAccessInterceptor;
    @Autowired SuiteCallback suiteCallback;
    @Autowired UserMapper userMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired PermissionMapper permissionMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Autowired Map<String, HandlerMapping> handlerMappings;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * Twelve hex characters of a random UUID make every inserted code, corp id and path unique to
     * this test instance, and JUnit creates one instance per test.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String path = "/perm-" + uid;
    HandlerMethod handler;
    User user;
    WeworkUser weworkUser;
    CurrentUserInfo info;

    @BeforeEach
    void setUp() throws Exception {
        // Any real handler method will do here; as the 401 test shows, the interceptor treats this
        // one as needing a login.
        handler = new HandlerMethod(suiteCallback, SuiteCallback.class.getMethod("doGet", String.class, String.class, String.class, String.class));
        BusinessCustomer biz = new BusinessCustomer();
        biz.setCorpId("wwacc" + uid);
        biz.setName("biz-" + uid);
        biz.setStatus(1);
        businessCustomerMapper.insertSelective(biz);
        user = new User();
        user.setBizId(biz.getId());
        user.setCorpId(biz.getCorpId());
        user.setWeworkUserId("wu-" + uid);
        // An enabled, undeleted user and an agent-authorized member are the baseline that passes;
        // the tests switch these flags off one at a time.
        user.setEnabled(1);
        user.setIsDeleted(0);
        userMapper.insertSelective(user);
        weworkUser = new WeworkUser();
        weworkUser.setCorpId(biz.getCorpId());
        weworkUser.setWeworkUserId(user.getWeworkUserId());
        weworkUser.setNum("wn-" + uid); // every member the program stores has a num
        weworkUser.setIsAgentAuth(1);
        weworkUserMapper.insertSelective(weworkUser);
        Permission permission = new Permission();
        // The permission ties path to the code that info's menu codes carry, so path is guarded by
        // that menu while other paths have no permission row.
        permission.setCode("9:" + uid);
        permission.setPath(path);
        permissionMapper.insertSelective(permission);
        info = new CurrentUserInfo();
        info.setId(user.getId());
        info.setBizId(biz.getId());
        info.setCorpId(biz.getCorpId());
        info.setMenuCodes(Collections.singleton("9:" + uid));
    }

    /** A request of a session whose user TestLogin stored in Redis. */
    MockHttpServletResponse call(String uri, Object handler, boolean loggedIn, boolean expected) throws Exception {
        return call(uri, null, handler, loggedIn, expected);
    }

    /** The same, with the mapped pattern that the dispatcher sets for the handler. */
    MockHttpServletResponse call(String uri, String pattern, Object handler, boolean loggedIn, boolean expected) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        if (pattern != null) {
            // The interceptor can read the pattern the dispatcher matched, which may differ from
            // the raw URI, as the ;np case shows.
            request.setAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE, pattern);
        }
        if (loggedIn) {
            // TestLogin stores info in Redis under the prefix and returns a session id; the mock
            // session takes that id so the interceptor can find the user through it.
            MockHttpSession session = new MockHttpSession(null, TestLogin.login(redisTemplate, prefix, info));
            session.setAttribute(LoginUtils.LOGIN_ACCOUNT_ID, info.getId());
            request.setSession(session);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Only preHandle's boolean is checked here; callers inspect the returned response for the
        // status and body of a refusal.
        assertEquals(expected, accessInterceptor.preHandle(request, response, handler));
        return response;
    }

    JsonNode body(MockHttpServletResponse response) throws Exception {
        return new ObjectMapper().readTree(response.getContentAsString());
    }

    @Test
    void loggedInUserWithTheMenuOfThePathPasses() throws Exception {
        call(path, handler, true, true);
        // After passing, preHandle has left the user id where LoginUtils reads it for the rest of
        // the request.
        assertEquals(user.getId(), LoginUtils.getCurrentUserId());
        // A path with no permission row needs only the login, not a menu.
        call("/unregistered-" + uid, handler, true, true);
    }

    @Test
    void notLoggedInGets401UnlessLoginNeedlessOrNp() throws Exception {
        MockHttpServletResponse response = call(path, handler, false, false);
        assertEquals(401, response.getStatus());
        // The refusal body is JSON with code 4.
        assertEquals(4, body(response).get("code").asLong());
        // It also carries a login redirect URL that ends in an empty service parameter.
        assertTrue(body(response).get("data").get("redirectUrl").asText().endsWith("/login?service="));
        // A mapped pattern ending in np lets the request through without a login.
        call(path + "np", path + "np", handler, false, true);
        // np only in the URI (a path parameter or variable) of a handler mapped without it is no np endpoint
        assertEquals(401, call(path + ";np", path, handler, false, false).getStatus());
        // A handler method marked @LoginNeedless passes without a session.
        call(path, new HandlerMethod(new Open(), Open.class.getMethod("open")), false, true);
    }

    @Test
    void disabledUnauthorizedOrBizlessUserAndMissingMenuAreRefused() throws Exception {
        // Menu codes without the path's code, or no menu codes at all, give 403.
        info.setMenuCodes(Collections.singleton("other"));
        assertEquals(403, call(path, handler, true, false).getStatus());
        info.setMenuCodes(null);
        assertEquals(403, call(path, handler, true, false).getStatus());

        // A member that is not agent-authorized is refused with 403 even on a path with no
        // permission row.
        weworkUser.setIsAgentAuth(0);
        weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
        MockHttpServletResponse response = call("/unregistered-" + uid, handler, true, false);
        assertEquals(403, response.getStatus());
        assertEquals("当前用户未授权,暂不能登录", body(response).get("msg").asText());

        // The changes accumulate, so the member is still unauthorized here; the result is still
        // 401, which shows a disabled user is refused before the authorization check.
        user.setEnabled(0);
        userMapper.updateByPrimaryKeySelective(user);
        assertEquals(401, call(path, handler, true, false).getStatus());

        // With the wework id blanked and bizId -1, which matches no business, the refusal carries
        // the business-not-found message rather than the unauthorized one.
        user.setEnabled(1);
        user.setWeworkUserId("");
        userMapper.updateByPrimaryKeySelective(user);
        info.setBizId(-1L);
        assertEquals("商户不存在", body(call(path, handler, true, false)).get("msg").asText());
    }

    @Test
    void externalTokenLoadsTheSessionUser() throws Exception {
        // The external interceptor reads a Redis hash at prefix:external:token:<token>, whose
        // sessionId and userId point at the session TestLogin stored.
        String sessionId = TestLogin.login(redisTemplate, prefix, info);
        String token = "tok-" + uid;
        Map<String, Object> hash = new HashMap<>();
        hash.put("sessionId", sessionId);
        hash.put("userId", info.getId());
        redisTemplate.opsForHash().putAll(String.format("%s:external:token:%s", prefix, token), hash);
        // Clearing LoginUtils first means the assertions below pass only if preHandle itself loads
        // the user.
        LoginUtils.clear();

        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        request.addHeader("token", token);
        assertTrue(externalAccessInterceptor.preHandle(request, new MockHttpServletResponse(), handler));
        assertEquals(user.getId(), LoginUtils.getCurrentUserId());
        assertEquals(sessionId, LoginUtils.getSessionId());
        // Logging in by token creates no HTTP session.
        assertNull(request.getSession(false));

        request = new MockHttpServletRequest("GET", path);
        // An unknown token, or no token at all, makes preHandle return false with 401.
        request.addParameter("token", "unknown-" + uid);
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertFalse(externalAccessInterceptor.preHandle(request, response, handler));
        assertEquals(401, response.getStatus());
        response = new MockHttpServletResponse();
        assertFalse(externalAccessInterceptor.preHandle(new MockHttpServletRequest("GET", path), response, handler));
        assertEquals(401, response.getStatus());
    }

    @Test
    void loginInterceptorGuardsAllButTheWeChatCallbacks() throws Exception {
        // The suite callback and the /external paths are not given the login interceptor, while an
        // arbitrary path is.
        assertFalse(interceptors("/suite").contains(accessInterceptor));
        assertFalse(interceptors("/external/" + uid).contains(accessInterceptor));
        assertTrue(interceptors("/any/" + uid).contains(accessInterceptor));
    }

    List<HandlerInterceptor> interceptors(String uri) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        // Handler mappings that match with parsed path patterns expect the parsed request path to
        // be cached on the request; without this step getHandler fails.
        ServletRequestPathUtils.parseAndCache(request);
        HandlerExecutionChain chain = handlerMappings.get("requestMappingHandlerMapping").getHandler(request);
        // A random URI matches no controller, so the chain comes from the resource handler mapping
        // instead.
        if (chain == null) {
            chain = handlerMappings.get("resourceHandlerMapping").getHandler(request);
        }
        // The chain's list holds the interceptors whose include and exclude patterns match the
        // URI.
        return chain.getInterceptorList();
    }

    static class Open {
        @LoginNeedless
        public void open() {
        }
    }
}
