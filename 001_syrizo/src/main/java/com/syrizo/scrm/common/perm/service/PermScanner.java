/*
 * Builds the list of permission entries from the Spring MVC handler mappings: once the container
 * hands in the application context, scanAllPerms checks the caller's token against the configured
 * one and walks every mapped handler method. It keeps a method only when its controller class
 * carries ModulePremission, the method carries MethodPermission, and neither carries
 * LoginNeedless. Each kept method becomes a PermissionDto with a prefixed code and path, and the
 * list is sorted by module id, then method id.
 */
package com.syrizo.scrm.common.perm.service;

import com.syrizo.common.annotation.LoginNeedless;
import com.syrizo.common.annotation.MethodPermission;
import com.syrizo.common.annotation.ModulePremission;
import com.syrizo.scrm.common.perm.dto.PermissionDto;
import com.syrizo.scrm.common.perm.utils.PermUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 获取所有的权限列表
 */
@Component
public class PermScanner implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(PermScanner.class);

    // 权限码前缀
    @Value("${permission.prefix:}")
    private String prefix;
    // 访问token,校验调用方是否越权
    @Value("${permission.token:}")
    private String token;

    /**
     * Filled by setApplicationContext, which Spring calls while setting up the bean; scanAllPerms
     * reads it, so a PermScanner not created by the container fails with a NullPointerException
     * when scanned.
     */
    private RequestMappingHandlerMapping handlerMapping;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        handlerMapping = applicationContext.getBean("requestMappingHandlerMapping",
                RequestMappingHandlerMapping.class);
    }

    /**
     * 获取所有的权限码
     *
     * @return 权限码列表
     */
    public List<PermissionDto> scanAllPerms() {
        // Passes the configured token itself, so the check in scanAllPerms(String) always succeeds
        // for this overload.
        return scanAllPerms(token);
    }

    /**
     * 获取所有的权限码
     *
     * @param token 访问token
     * @return 权限码列表
     */
    public List<PermissionDto> scanAllPerms(String token) {
        log.info("scan all permissions");
        // Objects.equals treats two nulls as equal and a null against a non-null as different; on
        // a mismatch the scan stops before any mapping is read.
        if (!Objects.equals(token, this.token)) {
            // 没有权限的访问
            log.warn("invalid token:{}", token);
            throw new IllegalArgumentException("Invalid token");
        }
        List<PermissionDto> result = new ArrayList<>(512);
        Map<RequestMappingInfo, HandlerMethod> handlerMethods = handlerMapping.getHandlerMethods();
        for (Map.Entry<RequestMappingInfo, HandlerMethod> e : handlerMethods.entrySet()) {
            RequestMappingInfo info = e.getKey();
            HandlerMethod handlerMethod = e.getValue();
            Class<?> beanType = handlerMethod.getBeanType();
            // 排除不需要鉴权的类/方法
            if (beanType.getAnnotation(LoginNeedless.class) != null ||
                    handlerMethod.getMethodAnnotation(LoginNeedless.class) != null) {
                continue;
            }
            // 只搜索需要鉴权的类和方法
            if (beanType.getAnnotation(ModulePremission.class) == null
                    || handlerMethod.getMethodAnnotation(MethodPermission.class) == null) {
                continue;
            }
            ModulePremission modulePremission = beanType.getAnnotation(ModulePremission.class);
            assert modulePremission != null; // 搜索条件已确保不为null
            MethodPermission methodPermission = handlerMethod.getMethodAnnotation(MethodPermission.class);
            assert methodPermission != null; // 搜索条件已确保不为null

            PermissionDto perm = new PermissionDto();
            perm.setModuleId(modulePremission.module());
            perm.setModuleName(modulePremission.desc());
            perm.setMethodId(methodPermission.permission());
            perm.setName(methodPermission.desc());
            String code = PermUtils.getCodeWithPrefix(prefix, perm.getModuleId(), perm.getMethodId());
            perm.setCode(code);
            for (String uri : info.getPatternValues()) {
                perm.setPath(PermUtils.getPathWithPrefix(prefix, uri));
            }
            RequestMethodsRequestCondition methodsCondition = info.getMethodsCondition();
            for (RequestMethod method : methodsCondition.getMethods()) {
                perm.setRequestMethod(method.name());
            }
            result.add(perm);
        }
        // 按模块和方法权限进行排序
        result.sort(Comparator.comparingLong(it -> (((long) 0xFFFF & it.getModuleId()) << 32) | it.getMethodId()));
        return result;
    }

    public String getToken() {
        return token;
    }
}
