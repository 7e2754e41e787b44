/*
 * Guards message handling with a Redis lock: a caller claims a prefixed key for a number of
 * seconds, then releases it by deleting that key. Both methods build the key the same way, so the
 * same msgKey must reach each. Redis errors are logged, not thrown.
 */
package com.syrizo.scrm.event.utils;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class MsgLock {
    private static final Logger log = LoggerFactory.getLogger(MsgLock.class);

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    public boolean locked(String msgKey, long sec) {
        String lockKey = redisKeyPrefix +":" + msgKey;
        try {
            // Set-if-absent with expiry is one Redis call, so only one caller gets true until the
            // key expires or is deleted.
            Boolean locked = redisTemplate.opsForValue()
                    .setIfAbsent(lockKey, "", sec, TimeUnit.SECONDS);
            log.debug("locked={}, key={}", locked, lockKey);
            // A null reply counts as not acquired.
            if(locked == null)
                return false;
            else
                return locked;
        } catch (Exception e) {
            log.error("Failed lock msgKey={}", msgKey, e);
        }
        return false;
    }

    public void unlock(String msgKey) {
        String lockKey = redisKeyPrefix + ":" + msgKey;
        try {
            // Deletes the key whoever set it.
            redisTemplate.delete(lockKey);
            log.debug("unlock key={}", lockKey);
        } catch (Exception e) {
            log.error("Failed unlock msgKey={}", msgKey, e);
        }
    }

}
