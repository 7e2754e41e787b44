/*
 * Keeps per-thread login state: the HttpSession, an optional session id and account id override,
 * the external token, and the CurrentUserInfo read from Redis. Getters try the thread-local value
 * first and then fall back to session attributes or the session itself. initCurrentUser and
 * initRpcCurrentUser build the Redis key from the session id and account id, so those must be
 * available first. Values stay on the thread until clear or logout removes them, so on a pooled
 * thread they carry over to the next task.
 */
package com.syrizo.scrm.common.utils;

import com.syrizo.common.annotation.LoginNeedless;
import com.syrizo.scrm.common.dto.CurrentUserInfo;

import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;

/**
 * 登录信息：当前线程的会话、登录账号和当前用户。
 * 登录账号id、登录手机号、外部token保存在HttpSession中；当前用户缓存在redis，
 * key为 前缀 + sessionId + CURRENT_USER_{userId}。
 */
@Component
public class LoginUtils {
    private static final Logger log = LoggerFactory.getLogger(LoginUtils.class);

    public static final String LOGIN_ACCOUNT_ID = "LOGIN_ACCOUNT_ID";
    public static final String LOGIN_MOBILE = "LOGIN_MOBILE";
    public static final String EXTERNAL_TOKEN = "EXTERNAL_TOKEN";
    /**
     * Formatted with the user id and appended after the prefix and session id, so each session has
     * its own cached copy of the user.
     */
    private static final String CURRENT_USER_KEY = "CURRENT_USER_%s";

    /**
     * Each request thread sees only its own values, and nothing here is removed automatically.
     */
    private static final ThreadLocal<CurrentUserInfo> CURRENT_USER = new ThreadLocal<>();
    private static final ThreadLocal<HttpSession> SESSION = new ThreadLocal<>();
    private static final ThreadLocal<String> SESSION_ID = new ThreadLocal<>();
    private static final ThreadLocal<Long> ACCOUNT_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> TOKEN = new ThreadLocal<>();

    /**
     * Spring fills these static fields through the instance setters below so that static methods
     * can reach Redis. They stay null until the bean is created, which initRpcCurrentUser checks
     * before using them.
     */
    private static RedisTemplate<String, Object> redisTemplate;
    private static String redisKeyPrefix;

    @Resource
    public void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
        LoginUtils.redisTemplate = redisTemplate;
    }

    @Value("${spring.redis.key.prefix}")
    public void setRedisKeyPrefix(String redisKeyPrefix) {
        LoginUtils.redisKeyPrefix = redisKeyPrefix;
    }

    /** 当前用户在redis中的key */
    public static String getUserInfoKey(String prefix, Long userId) {
        // Example: prefix "p:", session "abc" and user 7 give "p:abcCURRENT_USER_7". A null
        // session id would appear as the text "null".
        return prefix + getSessionId() + String.format(CURRENT_USER_KEY, userId);
    }

    /** 按会话中的登录账号从redis加载当前用户 */
    public static void initCurrentUser(RedisTemplate<String, Object> template, String prefix) {
        Long userId = getLoginAccountId();
        // Without both an account id and a session id there is no key to read, so the current user
        // is left as it was.
        if (userId == null || getSessionId() == null) {
            return;
        }
        Object value = template.opsForValue().get(getUserInfoKey(prefix, userId));
        // A missing value, or any other type under the key, leaves the current user unset rather
        // than failing.
        if (value instanceof CurrentUserInfo) {
            CURRENT_USER.set((CurrentUserInfo) value);
        }
    }

    /** 按rpc/外部token传来的会话id和用户id加载当前用户 */
    public static void initRpcCurrentUser(String sessionId, Long userId) {
        // Both ids are stored before the checks, so getSessionId and getLoginAccountId return them
        // even when loading is skipped.
        setSessionId(sessionId);
        ACCOUNT_ID.set(userId);
        if (redisTemplate == null || sessionId == null || userId == null) {
            log.warn("init rpc user skipped, sessionId:{}, userId:{}", sessionId, userId);
            return;
        }
        initCurrentUser(redisTemplate, redisKeyPrefix);
    }

    /** 删除redis中缓存的当前用户 */
    public static void deleteCurrentUser(RedisTemplate<String, Object> template, String prefix) {
        Long userId = getLoginAccountId();
        // Uses the same key rule as initCurrentUser; without an account id and a session id
        // nothing is deleted.
        if (userId != null && getSessionId() != null) {
            template.delete(getUserInfoKey(prefix, userId));
        }
    }

    /** 处理方法或其所在类是否标注了 {@link LoginNeedless} */
    public static boolean hasLoginNeedless(Object handler) {
        if (!(handler instanceof HandlerMethod)) {
            return false;
        }
        HandlerMethod method = (HandlerMethod) handler;
        // An annotation on either the method or its bean class is enough, and any other kind of
        // handler counts as not annotated.
        return method.hasMethodAnnotation(LoginNeedless.class)
                || method.getBeanType().isAnnotationPresent(LoginNeedless.class);
    }

    public static CurrentUserInfo getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static void setCurrentUser(CurrentUserInfo user) {
        CURRENT_USER.set(user);
    }

    public static Long getCurrentUserId() {
        CurrentUserInfo user = getCurrentUser();
        return user == null ? null : user.getId();
    }

    public static Long getCurrentUserBizId() {
        CurrentUserInfo user = getCurrentUser();
        return user == null ? null : user.getBizId();
    }

    public static String getCurrentUserCorpId() {
        CurrentUserInfo user = getCurrentUser();
        return user == null ? null : user.getCorpId();
    }

    public static HttpSession getSession() {
        return SESSION.get();
    }

    public static void setSession(HttpSession session) {
        SESSION.set(session);
    }

    public static String getSessionId() {
        // An explicitly set session id, as from initRpcCurrentUser, takes precedence over the
        // HttpSession's own id.
        String sessionId = SESSION_ID.get();
        if (sessionId != null) {
            return sessionId;
        }
        HttpSession session = getSession();
        return session == null ? null : session.getId();
    }

    public static void setSessionId(String sessionId) {
        SESSION_ID.set(sessionId);
    }

    public static Long getLoginAccountId() {
        // If no account id is set on the thread, the session attribute is converted through
        // toString, so any numeric type works. A non-numeric value throws NumberFormatException.
        Long id = ACCOUNT_ID.get();
        if (id != null) {
            return id;
        }
        Object value = getSessionAttribute(LOGIN_ACCOUNT_ID);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public static void setLoginAccountId(Long userId) {
        ACCOUNT_ID.set(userId);
        // Writing to both places makes the id visible at once on this thread and in later requests
        // on the same session.
        setSessionAttribute(LOGIN_ACCOUNT_ID, userId);
    }

    public static String getLoginMobile() {
        return (String) getSessionAttribute(LOGIN_MOBILE);
    }

    public static void setLoginMobile(String mobile) {
        setSessionAttribute(LOGIN_MOBILE, mobile);
    }

    public static String getExternalToken() {
        String token = TOKEN.get();
        return token != null ? token : (String) getSessionAttribute(EXTERNAL_TOKEN);
    }

    public static void setExternalToken(String token) {
        TOKEN.set(token);
        setSessionAttribute(EXTERNAL_TOKEN, token);
    }

    public static void clearExternalToken() {
        TOKEN.remove();
        // Passing null makes setSessionAttribute remove the attribute.
        setSessionAttribute(EXTERNAL_TOKEN, null);
    }

    /** 退出登录：清除会话中的登录信息及当前线程变量 */
    public static void logout() {
        // Session attributes are cleared before clear(), because clear drops the thread's
        // reference to the session.
        setSessionAttribute(LOGIN_ACCOUNT_ID, null);
        setSessionAttribute(LOGIN_MOBILE, null);
        setSessionAttribute(EXTERNAL_TOKEN, null);
        clear();
    }

    /** 清除当前线程变量 */
    public static void clear() {
        CURRENT_USER.remove();
        SESSION.remove();
        SESSION_ID.remove();
        ACCOUNT_ID.remove();
        TOKEN.remove();
    }

    private static Object getSessionAttribute(String name) {
        HttpSession session = getSession();
        // getAttribute on an invalidated session throws IllegalStateException, which is treated
        // here as an absent value.
        try {
            return session == null ? null : session.getAttribute(name);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private static void setSessionAttribute(String name, Object value) {
        HttpSession session = getSession();
        if (session == null) {
            return;
        }
        try {
            // A null value removes the attribute instead of storing null.
            if (value == null) {
                session.removeAttribute(name);
            } else {
                session.setAttribute(name, value);
            }
        } catch (IllegalStateException e) {
            // The failure is logged rather than thrown, so logout of an expired session still
            // finishes.
            log.warn("session invalidated, attribute {} not saved", name);
        }
    }
}
