/*
 * Decides for each request whether Spring Session should be bypassed, by resolving the handler the
 * DispatcherServlet would pick and checking it for the Stateless annotation. doFilterInternal
 * calls getHandlerFromDispatcherServlet, then calls isStateless when the handler is a controller
 * method. A positive result sets the request attribute that the session filter treats as already
 * applied. The request then continues down the chain whether or not it is stateless. The
 * DispatcherServlet must be set before the first request.
 */
package com.syrizo.scrm.stateless.filter;

import com.syrizo.scrm.stateless.annotation.Stateless;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.ServletRequestPathUtils;

public class StatelessSessionRepositoryFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(StatelessSessionRepositoryFilter.class);

    private DispatcherServlet dispatcherServlet;

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain filterChain) throws ServletException, IOException {

        Object handler = getHandlerFromDispatcherServlet(request);
        // Other handler types, and null when no mapping matched, are left to normal session
        // handling.
        if (handler instanceof HandlerMethod) {
            boolean stateless = isStateless((HandlerMethod) handler);
            if (log.isDebugEnabled()) {
                log.debug("requestURI:{}, stateless:{}", request.getRequestURI(), stateless);
            }

            if (stateless) {
                // 标记为已过滤，使spring session的SessionRepositoryFilter跳过本次请求
                request.setAttribute("org.springframework.session.web.http.SessionRepositoryFilter.FILTERED",
                        Boolean.TRUE);
            }
        }

        // Reached on every request, so a failed handler lookup never blocks the request.
        filterChain.doFilter(request, response);
    }

    /**
     * 是否请求是无状态的
     */
    private boolean isStateless(HandlerMethod handlerMethod) {
        // Checks the controller class, then only its direct superclass, then the method itself.
        // For example, an unannotated method on a class whose parent carries the annotation counts
        // as stateless.
        Class<?> type = handlerMethod.getBeanType();
        Stateless stateless = type.getAnnotation(Stateless.class);
        //TODO:这里只支持继承一层，如果需要支持无限层可递归处理
        if (stateless == null) {
            stateless = type.getSuperclass().getAnnotation(Stateless.class);
        }
        if (stateless == null) {
            stateless = handlerMethod.getMethodAnnotation(Stateless.class);
        }
        return stateless != null;
    }

    private Object getHandlerFromDispatcherServlet(final HttpServletRequest request) {
        List<HandlerMapping> handlerMappings = dispatcherServlet.getHandlerMappings();
        if (handlerMappings != null) {
            // 按PathPattern匹配的映射需要先解析请求路径(DispatcherServlet在过滤器之后才解析)
            if (!ServletRequestPathUtils.hasParsedRequestPath(request)) {
                ServletRequestPathUtils.parseAndCache(request);
            }
            // The first mapping that returns a chain decides. A mapping that throws is logged and
            // the next one is tried, and if none matches the result is null.
            for (HandlerMapping hm : handlerMappings) {
                try {
                    HandlerExecutionChain handlerExecutionChain = hm.getHandler(request);
                    if (handlerExecutionChain == null) {
                        continue;
                    }
                    return handlerExecutionChain.getHandler();
                } catch (Exception e) {
                    log.error("get handler failed", e);
                }
            }
        }

        return null;
    }

    public void setDispatcherServlet(final DispatcherServlet dispatcherServlet) {
        this.dispatcherServlet = dispatcherServlet;
    }
}
