/*
 * Stand-in for the page-auth library's Redis helper (outside code): only the one-time page token of the region plan's
 * code page. The first check of a token records it in Redis for a day; a token already recorded is found.
 */
package cn.mirevo.scrm.page.auth.utils;

import java.util.concurrent.TimeUnit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class PageAuthRedisUtil {

    static final String QR_TOKEN_KEY = "page:auth:qr:token:";

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /** Whether the token was seen before; records it when not. */
    public boolean existsQrToken(String token) {
        Boolean added = stringRedisTemplate.opsForValue().setIfAbsent(QR_TOKEN_KEY + token, "1", 1, TimeUnit.DAYS);
        return !Boolean.TRUE.equals(added);
    }
}
