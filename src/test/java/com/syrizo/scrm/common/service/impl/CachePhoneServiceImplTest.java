/*
 * Integration tests that start the full Spring context from Main and use a live Redis through the
 * autowired template. The first test caches three customers, reads the batch back and checks the
 * stored key's time to live. The second checks that malformed or blank phone lists are rejected,
 * that an unknown batch id fails, and that a deleted batch can no longer be read. Phones are
 * random, so runs rarely share data.
 */
package com.syrizo.scrm.common.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.resp.BatchPhoneDto;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** CachePhoneServiceImpl keeps a batch of customers' phones in Redis for an hour under a new batch number. */
@SpringBootTest(classes = Main.class)
class CachePhoneServiceImplTest {
    @Autowired CachePhoneServiceImpl cachePhoneService;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * Adds a value below 89,999,999 to 10,000,000, which keeps the suffix at eight digits
     * (10,000,000..99,999,998). For example 10,000,000 + 42 gives "13910000042".
     */
    static String phone() {
        return "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(89_999_999));
    }

    /**
     * userId is set to 7 so that batchIsCachedAndReadBack can show it is not carried into the
     * cache.
     */
    static CustomerDto customer(String phone, String name) {
        CustomerDto c = new CustomerDto();
        c.setPhone(phone);
        c.setName(name);
        c.setUserId(7L);
        return c;
    }

    @Test
    void batchIsCachedAndReadBack() {
        String phone = phone();
        BatchPhoneDto batch = cachePhoneService.batchIdByCustomer(Arrays.asList(
                customer(phone, "first"), customer(" ", "blank"), customer(phone, "again")));
        // Three inputs give a count of 1: the blank phone is dropped and the repeated phone counts
        // once. The entry named "first" is the one kept, as the next assertions show.
        assertEquals(1, batch.getCount());
        List<CustomerDto> cached = cachePhoneService.getCustomer(batch.getBatchId());
        assertEquals(1, cached.size());
        assertEquals("first", cached.get(0).getName());
        assertEquals(phone, cached.get(0).getPhone());
        // Only phone and name are kept.
        assertNull(cached.get(0).getUserId());
        // Built from the configured prefix, a fixed name and the batch id. getExpire returns
        // seconds, and the range 3500..3600 allows for the time between the write and this read.
        long ttl = redisTemplate.getExpire(prefix + "SCRM_BJY_BATCH_KEY_" + batch.getBatchId());
        assertTrue(ttl > 3500 && ttl <= 3600, "ttl " + ttl);
    }

    @Test
    void badInputAndMissingBatches() {
        // A valid eleven-digit phone next to a five-digit one makes the whole call fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cachePhoneService.batchIdByPhone(Arrays.asList(phone(), "12345")));
        // A list holding only blank entries fails with BusinessException instead, so it takes a
        // different path from a malformed number.
        assertThrows(BusinessException.class, () -> cachePhoneService.batchIdByPhone(Arrays.asList("", " ")));
        assertThrows(BusinessException.class, () -> cachePhoneService.getCustomer("nobatch" + phone()));
        // A fresh batch with one phone exists only so that deleting it can be shown to make
        // getCustomer fail like an unknown id.
        BatchPhoneDto batch = cachePhoneService.batchIdByPhone(phone());
        cachePhoneService.deleteCustomerCache(batch.getBatchId());
        assertThrows(BusinessException.class, () -> cachePhoneService.getCustomer(batch.getBatchId()));
    }
}
