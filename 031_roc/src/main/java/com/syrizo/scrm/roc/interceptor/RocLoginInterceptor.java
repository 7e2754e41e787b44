/*
 * Guards Spring MVC handler methods marked with RocAuth. A marked request passes only when the
 * staff service finds a logged-in staff for the current session; otherwise it is redirected to the
 * login page and stopped. Unmarked handlers and handlers that are not methods pass untouched.
 */
package com.syrizo.scrm.roc.interceptor;

import com.syrizo.scrm.roc.annotation.RocAuth;
import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.service.StaffService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 登录拦截器
 */
public class RocLoginInterceptor extends HandlerInterceptorAdapter {

    private static final Logger log = LoggerFactory.getLogger(RocLoginInterceptor.class);

    private StaffService staffService;

    private String loginPage;

    /**
     * Looks for RocAuth on the controller class, then on its direct superclass, then on the
     * method, and returns the first one found or null. Only one superclass level is checked, so an
     * annotation placed higher up is not seen.
     */
    public static RocAuth getRocAuth(HandlerMethod handlerMethod) {
        RocAuth rocAuth;
        Class<?> type = handlerMethod.getBeanType();
        rocAuth = type.getAnnotation(RocAuth.class);
        if (rocAuth == null) {
            rocAuth = type.getSuperclass().getAnnotation(RocAuth.class);
        }
        if (rocAuth == null) {
            rocAuth = handlerMethod.getMethodAnnotation(RocAuth.class);
        }
        return rocAuth;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        //如果不是映射到方法直接通过
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        //没有注解的地方不需要拦截
        RocAuth rocAuth = getRocAuth(handlerMethod);
        if (rocAuth == null) {
            return true;
        }

        // getUserInfo reads the session username and the Redis cache and rewrites the cache entry,
        // so each allowed request also renews the entry's expiry.
        Staff staff = staffService.getUserInfo();
        if (staff != null) {
            if (log.isDebugEnabled()) {
                log.debug("requestURI:{}, staff:{}", request.getRequestURI(), staff.getUsername());
            }
            return true;
        }
        if (log.isWarnEnabled()) {
            log.warn("Forbidden requestURI:{}", request.getRequestURI());
        }
        //http请求直接redirect到login路径
        response.sendRedirect(loginPage);
        // Returning false after the redirect tells Spring not to invoke the handler.
        return false;
    }

    public void setStaffService(StaffService staffService) {
        this.staffService = staffService;
    }

    public void setLoginPage(String loginPage) {
        this.loginPage = loginPage;
    }
}
