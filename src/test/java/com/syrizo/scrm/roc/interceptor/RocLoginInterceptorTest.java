/*
 * Runs the context with the simple strategy, a single configured user alice whose password is
 * Pw-1, and /roc/login as the login page. The call helper binds the request into
 * RequestContextHolder and asserts what preHandle returns. A blocked request is redirected to the
 * login page. A handler is guarded when @RocAuth is on its bean's class, a class it inherits, or
 * its method. An unannotated method and a plain Object handler both pass.
 */
package com.syrizo.scrm.roc.interceptor;

import static org.junit.jupiter.api.Assertions.*;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.roc.annotation.RocAuth;
import com.syrizo.scrm.roc.service.StaffService;
import com.syrizo.scrm.roc.strategy.SimpleAuthStrategy;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;

/** The simple strategy (users from roc.auth.users) and the login interceptor that guards @RocAuth handlers. */
@SpringBootTest(classes = Main.class, properties = {"roc.auth.strategy=simple", "roc.auth.users.alice=Pw-1",
        "roc.auth.login-page=/roc/login"})
class RocLoginInterceptorTest {
    @Autowired
    StaffService staffService;
    @Autowired
    RocLoginInterceptor rocLoginInterceptor;

    @RocAuth
    static class Guarded {
        public void page() {
        }
    }

    // Has no annotation of its own, but getRocAuth finds the one on Guarded.
    static class GuardedChild extends Guarded {
    }

    static class Open {
        public void page() {
        }

        /**
         * Guarded only by this method annotation, while page in the same class is open.
         */
        @RocAuth
        public void guardedPage() {
        }
    }

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    static HandlerMethod handler(Object bean, String method) throws Exception {
        return new HandlerMethod(bean, method);
    }

    // passes is the value preHandle must return. The response is handed back so the caller can
    // read the redirect.
    MockHttpServletResponse call(MockHttpServletRequest request, Object handler, boolean passes) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        assertEquals(passes, rocLoginInterceptor.preHandle(request, response, handler));
        return response;
    }

    @Test
    void guardedHandlerRedirectsUntilSimpleLogin() throws Exception {
        assertTrue(staffService instanceof SimpleAuthStrategy);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/roc/page");
        MockHttpSession session = new MockHttpSession(null, UUID.randomUUID().toString());
        request.setSession(session);
        assertEquals("/roc/login", call(request, handler(new Guarded(), "page"), false).getRedirectedUrl());

        // The password match is case-sensitive, and an unknown user fails even with alice's
        // password.
        assertFalse(staffService.authenticate("alice", "pw-1", session).getResult());
        assertFalse(staffService.authenticate("bob", "Pw-1", session).getResult());
        assertNull(session.getAttribute("ROC_LOGIN_USER_NAME"));
        assertTrue(staffService.authenticate("alice", "Pw-1", session).getResult());
        // Once the session holds the login, the same guarded handler passes with no redirect.
        assertNull(call(request, handler(new Guarded(), "page"), true).getRedirectedUrl());
        assertEquals("alice", staffService.getUserInfo().getUsername());

        staffService.logout(session);
        // After logout, a method-level @RocAuth redirects just as the class-level one did.
        assertEquals("/roc/login", call(request, handler(new Open(), "guardedPage"), false).getRedirectedUrl());
    }

    @Test
    void onlyAnnotatedHandlersAreGuarded() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/roc/open");
        call(request, handler(new Open(), "page"), true);
        // A handler that is not a HandlerMethod is let through.
        call(request, new Object(), true);
        assertNotNull(RocLoginInterceptor.getRocAuth(handler(new GuardedChild(), "page")));
        assertNotNull(RocLoginInterceptor.getRocAuth(handler(new Open(), "guardedPage")));
    }
}
