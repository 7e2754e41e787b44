package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.marketing.dto.MarketingCacheDto;

import java.util.Collection;

/**
 * 营销分配配置 服务类
 */
public interface MarketingAllocService {

    /**
     * 生成分配缓存
     * @param planId 营销 id
     */
    void genRedisAllocCache(Long planId);

    /**
     * 删除分配缓存
     * @param planId 营销 id
     * @param groupIds 群组 id
     */
    void delRedisAllocCache(Long planId, Collection<Long> groupIds);

    /**
     * 获取缓存
     * @param planId
     * @param groupId
     * @return
     */
    MarketingCacheDto getRedisAllocCache(Long planId, Long groupId);
}
