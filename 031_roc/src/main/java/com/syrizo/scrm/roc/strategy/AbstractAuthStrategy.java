/*
 * Holds the session and cache handling shared by the login strategies; subclasses supply only
 * authenticate and getStaffByUsername. After a subclass stores the username in the HTTP session,
 * getUserInfo reads it back and looks in Redis under a key built from the prefix, the session id
 * and the username. On a miss it falls back to getStaffByUsername. Found staff is written back
 * with a one-day expiry on each call, so active sessions keep their entry alive. Session lookups
 * go through the request bound to the current thread, so outside a web request no session is
 * found.
 */
package com.syrizo.scrm.roc.strategy;

import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.service.StaffService;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class AbstractAuthStrategy implements StaffService {

    private static final Logger log = LoggerFactory.getLogger(AbstractAuthStrategy.class);
    /**
     * 默认登录后前台session过期时间，秒
     */
    public static final long FRONT_SESSION_TIMEOUT = 24 * 3600;

    /**
     * Formatted with the username, e.g. admin gives ROC_AUTH_admin, which then follows the prefix
     * and session id in the full key.
     */
    public static final String ROC_LOGIN_KEY = "ROC_AUTH_%s";
    public static final String ROC_LOGIN_USER_NAME = "ROC_LOGIN_USER_NAME";

    private RedisTemplate<String, Object> redisTemplate;

    private String redisKeyPrefix;

    @Override
    public void logout(HttpSession httpSession) {
        // The username is read once, before anything is removed, and then used for both the cache
        // delete and the session cleanup.
        String username = getLoginUsername();
        //登出的时候删除缓存的用户在session中的信息
        deleteCurrentUser(username);
        //清除用户session
        httpSession.removeAttribute(ROC_LOGIN_USER_NAME);
    }

    @Override
    public Staff getRocLoginUserInfo() {
        String username = getLoginUsername();
        // This method reads only the cache, with no fallback to getStaffByUsername and no expiry
        // refresh, unlike getUserInfo; on a cache miss it returns null.
        return ((Staff) getRedisValue(username));
    }


    @Override
    public Staff getUserInfo() {
        //从session中获取登录用户名，如果获取不到，则用户没有登录，直接返回null
        //对应用户会话中获取不到该值或者获取该值绑定的用户身份信息等为null的情况
        //采用统一的返回null对象方式
        String username = getLoginUsername();
        // Blank covers both the empty string returned when there is no session and a null
        // attribute when nobody has logged in.
        if (StringUtils.isBlank(username)) {
            return null;
        }
        Object currentUserInfoInRedis = getRedisValue(username);
        Staff staff;
        // instanceof is false for a null cache value, so a miss falls through to the strategy
        // lookup.
        if (currentUserInfoInRedis instanceof Staff) {
            staff = (Staff) currentUserInfoInRedis;
        } else {
            staff = getStaffByUsername(username);
        }

        //用户信息不为空时写入redis缓存并刷新过期时间
        if (Objects.nonNull(staff)) {
            setRedisValue(username, staff);
        }

        return staff;
    }

    /**
     * The key is null outside a web request, and the blank check then skips the delete.
     */
    public void deleteCurrentUser(String username) {
        String key = getUserInfoKey(username);
        if (StringUtils.isNotBlank(key)) {
            deleteRedisValue(redisTemplate, key);
        }
    }

    protected void deleteRedisValue(RedisTemplate<String, Object> redisTemplate, String key) {
        redisTemplate.delete(key);
    }


    public Object getRedisValue(String key) {
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        // The parameter is a username and is turned into the full session-scoped key here.
        return valueOperations.get(getUserInfoKey(key));
    }

    protected void setRedisValue(String username, Object value) {
        if (Objects.isNull(username)) {
            return;
        }
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        valueOperations.set(getUserInfoKey(username), value, FRONT_SESSION_TIMEOUT, TimeUnit.SECONDS);
    }


    protected String getUserInfoKey(String username) {
        HttpSession session = getSession();
        if (session == null) {
            return null;
        }
        final String key = String.format(ROC_LOGIN_KEY, username);
        // Example: prefix scrm:, session id abc123 and username admin give
        // scrm:abc123ROC_AUTH_admin, so the same user in two sessions has two separate entries.
        return redisKeyPrefix + session.getId() + key;
    }

    @Override
    public String getLoginUsername() {
        // The value starts as an empty string so callers without a session get a blank result;
        // inside a session the attribute may still be null.
        String username = "";
        HttpSession httpSession = getSession();
        if (Objects.nonNull(httpSession)) {
            username = (String) httpSession.getAttribute(ROC_LOGIN_USER_NAME);
        }
        return username;
    }

    /**
     * 获取HttpSession,如果为空，返回null
     */
    private HttpSession getSession() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return null;
        }
        HttpServletRequest request = attributes.getRequest();
        // getSession() creates a session if the request has none, so inside a request this returns
        // a session.
        return request.getSession();
    }

    public void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void setRedisKeyPrefix(String redisKeyPrefix) {
        this.redisKeyPrefix = redisKeyPrefix;
    }
}
