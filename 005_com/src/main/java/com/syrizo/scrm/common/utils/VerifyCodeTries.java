/*
 * Counts wrong entries per SMS code in Redis under codeKey + "_TRIES". Once the limit is reached,
 * the code and its count are deleted together.
 */
package com.syrizo.scrm.common.utils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.springframework.data.redis.core.RedisOperations;

/**
 * 短信验证码的错误次数：同一验证码第 MAX_TRIES 次输错即作废，需重新获取；校验通过后验证码只能用一次
 */
public final class VerifyCodeTries {
    public static final int MAX_TRIES = 5;

    private VerifyCodeTries() {
    }

    /** 记一次输错，次数与验证码同有效期；第 MAX_TRIES 次时删除验证码 */
    public static void wrong(RedisOperations<String, ?> redis, String codeKey, long expireMinutes) {
        String triesKey = triesKey(codeKey);
        // increment creates the counter at 1 when it is absent. expire is reset on every wrong
        // try, so the count lasts expireMinutes after the latest mistake.
        Long tries = redis.opsForValue().increment(triesKey);
        redis.expire(triesKey, expireMinutes, TimeUnit.MINUTES);
        // With MAX_TRIES at 5, the fifth wrong entry deletes the code, after which even the
        // correct code fails.
        if (tries != null && tries >= MAX_TRIES) {
            drop(redis, codeKey);
        }
    }

    /** 新验证码发出后，错误次数从零计 */
    public static void reset(RedisOperations<String, ?> redis, String codeKey) {
        redis.delete(triesKey(codeKey));
    }

    /** 删除验证码及其错误次数，用于校验通过之后 */
    public static void drop(RedisOperations<String, ?> redis, String codeKey) {
        // Removes both keys in a single delete call.
        redis.delete(Arrays.asList(codeKey, triesKey(codeKey)));
    }

    private static String triesKey(String codeKey) {
        return codeKey + "_TRIES";
    }
}
