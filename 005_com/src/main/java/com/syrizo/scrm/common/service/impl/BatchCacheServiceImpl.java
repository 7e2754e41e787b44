/*
 * Reads every cached entry of one batch back from a Redis list through StringRedisTemplate,
 * building the key from the configured prefix and the batch id.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.scrm.common.service.BatchCacheService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 批次数据存在 redis 的一个列表里：key 为前缀 + SCRM_BATCH_CACHE_批次号，每个元素一条数据
 */
@Service
public class BatchCacheServiceImpl implements BatchCacheService {

    private static final String BATCH_KEY = "SCRM_BATCH_CACHE_%s";

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Override
    public List<String> getCacheDataByBatchId(String batchId) {
        // A blank id returns a new empty list without touching Redis.
        if (StringUtils.isBlank(batchId)) {
            return new ArrayList<>();
        }
        // The range 0 to -1 fetches every element; for example, prefix p: and batch 42 read the
        // key p:SCRM_BATCH_CACHE_42. A null reply becomes an empty list.
        List<String> list = stringRedisTemplate.opsForList().range(redisKeyPrefix + String.format(BATCH_KEY, batchId), 0, -1);
        return list == null ? new ArrayList<>() : list;
    }
}
