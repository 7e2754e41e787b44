/*
 * Builds 24-hex-character ids from the current seconds, a random value fixed per instance, and a
 * counter that starts at a random point.
 */
package com.syrizo.scrm.common.utils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * ObjectId 式的唯一编号：4 字节秒级时间戳 + 5 字节进程随机数 + 3 字节自增计数，共 24 位十六进制
 */
@Component
public class ObjectIdUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final long processValue = RANDOM.nextLong() & 0xFFFFFFFFFFL;
    private final AtomicInteger counter = new AtomicInteger(RANDOM.nextInt());

    public String generateId() {
        long seconds = System.currentTimeMillis() / 1000;
        // Only the low 24 bits are kept, so the field wraps back to 0 after 0xFFFFFF.
        int count = counter.getAndIncrement() & 0xFFFFFF;
        // The fields take 8, 10 and 6 hex digits. processValue is limited to 40 bits so that it
        // fits its 10 digits.
        return String.format("%08x%010x%06x", seconds & 0xFFFFFFFFL, processValue, count);
    }
}
