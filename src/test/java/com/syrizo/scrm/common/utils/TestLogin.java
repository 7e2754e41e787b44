package com.syrizo.scrm.common.utils;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import java.util.UUID;
import org.springframework.data.redis.core.RedisTemplate;

/** Logs a user in as the program does: the session's user is stored in Redis and loaded through LoginUtils. */
public final class TestLogin {

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private TestLogin() {
    }

    /** Stores the user under a new session id and makes it this thread's current user; answers the session id. */
    public static String login(RedisTemplate<String, Object> redisTemplate, String redisKeyPrefix, CurrentUserInfo user) {
        String sessionId = UUID.randomUUID().toString();
        // Clearing first drops any session a previous test left on this thread.
        LoginUtils.clear();
        LoginUtils.setSessionId(sessionId);
        // The user is stored before initRpcCurrentUser loads the current user for that session and
        // user id.
        redisTemplate.opsForValue().set(LoginUtils.getUserInfoKey(redisKeyPrefix, user.getId()), user);
        LoginUtils.initRpcCurrentUser(sessionId, user.getId());
        return sessionId;
    }
}
