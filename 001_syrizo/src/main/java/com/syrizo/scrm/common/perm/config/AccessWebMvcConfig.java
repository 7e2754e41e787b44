/*
 * Registers the Spring MVC interceptors that apply to every request. The trace-id interceptor is
 * registered first, and only when such a bean exists in the context. The login and permission
 * interceptor is registered after it. Because interceptors run in registration order, a trace id
 * is already in place when the access interceptor runs.
 */
package com.syrizo.scrm.common.perm.config;

import com.syrizo.scrm.common.perm.interceptor.AccessInterceptor;
import com.syrizo.trace.interceptor.TraceIdHandlerInterceptor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册traceId拦截器(配置了web.traceId.prefix时)和登录权限拦截器；企业微信/微信回调由微信调用，无需登录
 */
@Configuration
public class AccessWebMvcConfig implements WebMvcConfigurer {

    @Autowired
    private AccessInterceptor accessInterceptor;

    @Autowired
    private ObjectProvider<TraceIdHandlerInterceptor> traceIdInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // ObjectProvider.ifAvailable registers nothing when no TraceIdHandlerInterceptor bean is
        // defined, so the application still starts without it.
        traceIdInterceptor.ifAvailable(registry::addInterceptor);
        // Paths matching these patterns skip only the access interceptor; the trace interceptor is
        // registered without exclusions and still runs for them.
        registry.addInterceptor(accessInterceptor).excludePathPatterns("/error", "/suite/**", "/provider/**",
                "/contact/**", "/external/**", "/agent/**", "/agent2/**", "/customized/**", "/dfk/**", "/weixin/**");
    }
}
