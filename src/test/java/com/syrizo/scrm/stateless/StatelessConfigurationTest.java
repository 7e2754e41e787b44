/*
 * Checks, through a real HTTP call on a random port and a direct filter call, that the stateless
 * filter sets Spring Session's already-filtered request attribute only for handlers annotated
 * @Stateless. Two temporary GET mappings on one Probe class, one per handler method, echo that
 * attribute back as text. A finally block removes them so they never outlive the test.
 */
package com.syrizo.scrm.stateless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.common.annotation.LoginNeedless;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.stateless.annotation.Stateless;
import com.syrizo.scrm.stateless.filter.StatelessSessionRepositoryFilter;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The filter marks requests of @Stateless handlers so that Spring Session's repository filter skips them. */
@SpringBootTest(classes = Main.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StatelessConfigurationTest {
    static final String FILTERED = "org.springframework.session.web.http.SessionRepositoryFilter.FILTERED";

    @Autowired TestRestTemplate rest;
    @Autowired RequestMappingHandlerMapping handlerMapping;
    @Autowired FilterRegistrationBean<StatelessSessionRepositoryFilter> filter;

    @Test
    void marksOnlyStatelessHandlers() throws Exception {
        // A random path segment keeps these mappings from colliding with real controllers or with
        // an earlier run in the same cached Spring context.
        String base = "/stateless-" + UUID.randomUUID();
        RequestMappingInfo on = map(base + "/on"), off = map(base + "/off");
        handlerMapping.registerMapping(on, new Probe(), Probe.class.getMethod("stateless", HttpServletRequest.class));
        handlerMapping.registerMapping(off, new Probe(), Probe.class.getMethod("plain", HttpServletRequest.class));
        try {
            rest.getForObject(base + "/off", String.class); // the first request initialises the DispatcherServlet
            assertEquals("true", rest.getForObject(base + "/on", String.class));
            // The plain handler is checked by calling the filter directly. MockFilterChain ends
            // the chain there, so the attribute on the mock request shows only what the filter
            // itself set.
            MockHttpServletRequest request = new MockHttpServletRequest("GET", base + "/off");
            filter.getFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
            assertNull(request.getAttribute(FILTERED));
        } finally {
            // Unregistering is needed because the handler mapping bean is shared by every test
            // that reuses this Spring context.
            handlerMapping.unregisterMapping(on);
            handlerMapping.unregisterMapping(off);
        }
    }

    /**
     * Reusing the handler mapping's own builder configuration makes this runtime mapping match
     * paths the same way annotated controller mappings do.
     */
    RequestMappingInfo map(String path) {
        return RequestMappingInfo.paths(path).methods(RequestMethod.GET).options(handlerMapping.getBuilderConfiguration()).build();
    }

    @LoginNeedless
    static class Probe {
        @Stateless
        @ResponseBody
        public String stateless(HttpServletRequest request) {
            // String.valueOf turns a set flag into "true" and a missing attribute into "null", and
            // the HTTP assertion compares against that text.
            return String.valueOf(request.getAttribute(FILTERED));
        }

        @ResponseBody
        public String plain(HttpServletRequest request) {
            return String.valueOf(request.getAttribute(FILTERED));
        }
    }
}
