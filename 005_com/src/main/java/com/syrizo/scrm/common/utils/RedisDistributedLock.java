package com.syrizo.scrm.common.utils;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * A plain Redis lock (SET NX with expiry) held by one owner token per thread and key.
 */
@Component
public class RedisDistributedLock {

    private static final Logger log = LoggerFactory.getLogger(RedisDistributedLock.class);

    /**
     * Tokens are kept per thread, so unlock must run on the same thread that took the lock.
     */
    private static final ThreadLocal<java.util.Map<String, String>> OWNERS = ThreadLocal.withInitial(java.util.HashMap::new);

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Tries to take the lock for up to timeoutSeconds, retrying every retryMillis; the lock expires
     * by itself after expireSeconds. Returns whether it was taken.
     */
    public boolean lock(String key, int expireSeconds, long timeoutSeconds, long retryMillis) {
        // A new random token is made on each call. unlock compares against it, so a lock that
        // expired and was taken by another owner is left in place.
        String owner = java.util.UUID.randomUUID().toString();
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
        // do-while makes at least one attempt, even with timeoutSeconds 0.
        do {
            Boolean ok = redisTemplate.opsForValue().setIfAbsent(key, owner, expireSeconds, TimeUnit.SECONDS);
            if (Boolean.TRUE.equals(ok)) {
                OWNERS.get().put(key, owner);
                return true;
            }
            // The sleep also follows the last failed attempt, so the total wait can exceed the
            // timeout by up to retryMillis.
            try {
                Thread.sleep(retryMillis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the lock is reported as not taken.
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < deadline);
        log.warn("lock timeout, key={}", key);
        return false;
    }

    /**
     * Releases the lock only when this thread holds it.
     */
    public void unlock(String key) {
        // The token is removed first, so a second unlock on this thread does nothing.
        String owner = OWNERS.get().remove(key);
        if (owner != null && owner.equals(redisTemplate.opsForValue().get(key))) {
            redisTemplate.delete(key);
        }
    }
}
