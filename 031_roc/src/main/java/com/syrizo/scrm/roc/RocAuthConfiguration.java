/*
 * Registers one login strategy bean under the name staffService, chosen by the roc.auth.strategy
 * property, plus a login interceptor built on top of it. Each strategy is created by hand and
 * given the shared RedisTemplate and the Redis key prefix, which it uses to cache the logged-in
 * staff per session. All three strategy methods share the bean name and the missing-bean guard, so
 * at most one is registered, and Spring calls its init method after creation. The interceptor
 * receives that same staffService bean and the configured login page.
 */
package com.syrizo.scrm.roc;

import com.syrizo.scrm.roc.interceptor.RocLoginInterceptor;
import com.syrizo.scrm.roc.service.StaffService;
import com.syrizo.scrm.roc.strategy.DefaultAuthStrategy;
import com.syrizo.scrm.roc.strategy.LdapAuthStrategy;
import com.syrizo.scrm.roc.strategy.SimpleAuthStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.ldap.core.LdapTemplate;

/**
 * 权限认证配置类
 */
@Configuration
@EnableConfigurationProperties({RocAuthProperties.class})
public class RocAuthConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RocAuthConfiguration.class);

    @Autowired
    RedisTemplate<String, Object> redisTemplate;
    @Autowired
    RocAuthProperties rocAuthProperties;
    // There is no default for spring.redis.key.prefix, so startup fails if it is missing; the
    // value is placed in front of every cached-staff key.
    @Value("${spring.redis.key.prefix}")
    String redisKeyPrefix;

    /**
     * ldap登录，只需在配置文件中配置roc.auth.strategy = ldap
     * @return LdapAuthStrategy
     */
    @Bean(initMethod = "init", name = "staffService")
    @ConditionalOnMissingBean(name = "staffService")
    @ConditionalOnProperty(name = "roc.auth.strategy", havingValue = "ldap")
    public LdapAuthStrategy getLdapAuthStrategy(@Autowired LdapTemplate ldapTemplate,
                              @Value("${spring.ldap.domainName}") String ldapDomainName) {
        // ldapDomainName is appended to the username as-is to form the bind name in authenticate,
        // so it must already contain any separator the directory expects.
        LdapAuthStrategy staffService = new LdapAuthStrategy();
        staffService.setLdapTemplate(ldapTemplate);
        staffService.setLdapDomainName(ldapDomainName);
        staffService.setRedisTemplate(redisTemplate);
        staffService.setRedisKeyPrefix(redisKeyPrefix);
        return staffService;
    }

    /**
     * 简单登录认证，只需在配置文件中配置roc.auth.strategy = simple
     * @return SimpleAuthStrategy
     */
    @Bean(initMethod = "init", name = "staffService")
    @ConditionalOnMissingBean(name = "staffService")
    @ConditionalOnProperty(name = "roc.auth.strategy", havingValue = "simple")
    public SimpleAuthStrategy getSimpleAuthStrategy() {
        // The users map comes from roc.auth.users; the constructor rejects a null or empty map, so
        // choosing simple without users stops context startup.
        SimpleAuthStrategy staffService = new SimpleAuthStrategy(rocAuthProperties.getUsers());
        staffService.setRedisTemplate(redisTemplate);
        staffService.setRedisKeyPrefix(redisKeyPrefix);
        return staffService;
    }

    /**
     * 默认登录，配置文件中没有对应配置或者roc.auth.strategy=default时默认匹配到这个配置
     * @return DefaultAuthStrategy
     */
    @Bean(initMethod = "init", name = "staffService")
    @ConditionalOnMissingBean(name = "staffService")
    @ConditionalOnExpression("'${roc.auth.strategy:default}'.equals('default')")
    public DefaultAuthStrategy getDefaultAuthStrategy() {
        // The expression treats a missing roc.auth.strategy as default. A value other than ldap,
        // simple or default matches none of the three methods and leaves no staffService bean.
        DefaultAuthStrategy staffService = new DefaultAuthStrategy();
        staffService.setRedisTemplate(redisTemplate);
        staffService.setRedisKeyPrefix(redisKeyPrefix);
        return staffService;
    }

    /**
     * 登录拦截器
     */
    @Bean(name = "rocLoginInterceptor")
    @ConditionalOnBean(name = "staffService")
    public RocLoginInterceptor getRocLoginInterceptor(@Autowired StaffService staffService) {
        // This bean is created only when a staffService bean exists, so without a matching
        // strategy there is no interceptor either.
        RocLoginInterceptor loginInterceptor = new RocLoginInterceptor();
        loginInterceptor.setStaffService(staffService);
        // loginPage stays null when the roc.auth login page property is unset; it is the redirect
        // target for requests without a logged-in staff.
        loginInterceptor.setLoginPage(rocAuthProperties.getLoginPage());
        return loginInterceptor;
    }
}
