package com.syrizo.scrm.common.service;

import java.util.List;

/**
 * 按批次号缓存的一批数据（如从公海导入的一批客户号）
 */
public interface BatchCacheService {

    /**
     * 批次中的数据，按缓存时的顺序；批次不存在或已过期时为空列表
     */
    List<String> getCacheDataByBatchId(String batchId);
}
