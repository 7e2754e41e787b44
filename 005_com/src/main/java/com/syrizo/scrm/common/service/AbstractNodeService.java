/*
 * Keeps an in-memory map of organisation nodes for each business and answers node and descendant
 * lookups from it, loading the nodes through the subclass's getAllNodeFromDb. For each business a
 * Redis key holds a random UUID as a version flag that expires after 60*30 = 1800 seconds. The
 * process keeps the flag it last loaded beside the map, in static maps shared by all instances.
 * getNodeMap compares the two flags on every call and reloads when they differ. Writing a new
 * UUID, by clearCache or after expiry, therefore makes every process reading that key reload on
 * its next call.
 */
package com.syrizo.scrm.common.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public abstract class AbstractNodeService implements NodeService {
    private static final Logger log = LoggerFactory.getLogger(AbstractNodeService.class);
    /** 组织架构关键key过期时间 */
    public static final Long NODE_KEY_KEY_PERIOD = 60L * 30;
    /** 组织架构列表 */
    private static final Map<String, Map<Long, Node>> NODE_MAP = new ConcurrentHashMap<>();
    /** 组织架构标志 */
    private static final ConcurrentHashMap<String, String> FLAG_MAP = new ConcurrentHashMap<>();
    /**
     * Guards the flag-initialisation and reload blocks in getNodeMap; threads that see a mismatch
     * take turns, and each one reads the database again.
     */
    private final Object lock = new Object();
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;
    @Value("${spring.redis.key.allNodes}")
    private String cacheKey;
    @Resource
    private RedisTemplate<String, Object> redisTemplate;
	
	private Object getRedisValue(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    public void setRedisValue(String key, Object value, long timeout) {
        if (StringUtils.isBlank(key)) {
            return;
        }
        redisTemplate.opsForValue().set(key, value, timeout, TimeUnit.SECONDS);
    }
    /**
     * 从db中获取所有组织架构节点
	 * @param bizId 商户id
     * @return 组织架构节点列表
     */
    protected abstract List<Node> getAllNodeFromDb(Long bizId);

    /**
     * 获取所有后代
     * @param nodeIds 节点ids
     * @return 返回所有后代节点id
     */
    @Override
    public Set<Long> getPosterityIds(Collection<Long> nodeIds, Long bizId) {
        // A null or empty collection returns an immutable empty set and never reads the cache.
        if (CollectionUtils.isEmpty(nodeIds)) {
            return Collections.emptySet();
        }
        Map<Long, Node> nodeMap = getNodeMap(bizId);
        final Set<Long> posterityIds = Sets.newHashSetWithExpectedSize(128);
        for (Long nodeId : nodeIds) {
            Set<Long> posterityIdsTemp = Node.getPosterityIds(nodeId, nodeMap);
            // Results for the input nodes are unioned, so a shared descendant appears once.
            posterityIds.addAll(posterityIdsTemp);
        }
        return posterityIds;
    }

    /**
     * 获取所有后代
     * @param nodeId 节点id
     * @return 返回所有后代节点id
     */
    @Override
    public Set<Long> getPosterityIds(Long nodeId, Long bizId) {
        Map<Long, Node> nodeMap = getNodeMap(bizId);
        return Node.getPosterityIds(nodeId, nodeMap);
    }

    @Override
    public Node getNode(Long nodeId, Long bizId) {
        return getNodeMap(bizId).get(nodeId);
    }

    @Override
    public Map<Long, Node> getNodeByIds(Collection<Long> nodeIds, Long bizId) {
        Map<Long, Node> nodeMap = getNodeMap(bizId);
        Map<Long, Node> result = new java.util.HashMap<>();
        // Ids with no node are left out, so the result can be smaller than the input.
        for (Long nodeId : nodeIds) {
            Node node = nodeMap.get(nodeId);
            if (node != null) {
                result.put(nodeId, node);
            }
        }
        return result;
    }

    /**
     * 获取所有组织架构节点 map
     * @return 节点id到节点的映射
     */
    @Override
    public Map<Long, Node> getNodeMap(Long bizId) {
        // One string per business keys the Redis flag and both static maps; bizId is appended as
        // text, so a null bizId gives a key ending in null.
        String key = redisKeyPrefix + cacheKey + bizId;
        String flag = MapUtils.getString(FLAG_MAP, key, "");
        Object cacheFlag = getRedisValue(key);

        if (cacheFlag == null) {
            synchronized (lock) {
                log.info("初始化缓存标志");
                // A missing flag, on first use or after expiry, gets a fresh UUID, and no stored
                // local flag can equal it, so the reload below runs too. If two processes do this
                // at once, the later write wins and the other process reloads again on its next
                // call.
                String newFlag = UUID.randomUUID().toString();
                setRedisValue(key, newFlag, NODE_KEY_KEY_PERIOD);
                cacheFlag = newFlag;
            }
        }

        // The local flag is stored only after the map is, so a load that throws or is still
        // running leaves the flags apart and the next call loads again.
        if (!flag.equals(cacheFlag)) {
            synchronized (lock) {
                // The flag recorded is the one read before the database load; if clearCache writes
                // a newer UUID meanwhile, this flag is already stale and the next call reloads.
                flag = String.valueOf(cacheFlag);
                // 更新缓存
                log.info("更新缓存");
                List<Node> nodes = getAllNodeFromDb(bizId);
                // 构建nodeMap
                Map<Long, Node> nodeMap = Maps.newHashMap();
                nodeMap.putAll(Node.buildNodeMap(nodes));
                NODE_MAP.put(key, nodeMap);
                FLAG_MAP.put(key, flag);
            }
        }
        // Returns the cached map itself, not a copy, so a caller changing it changes what every
        // other caller sees.
        Map<Long, Node> nodeMap = NODE_MAP.get(key);
        if (nodeMap == null) {
            // A missing map is logged and an empty map is returned, so callers never receive null.
            log.error("nodeMap is null, bizId:{}", bizId);
            nodeMap = new HashMap<>();
        }
        return nodeMap;
    }

    /**
     * 清理缓存
     */
    public void clearCache(Long bizId) {
        log.info("清理组织架构缓存");
        String key = redisKeyPrefix + cacheKey + bizId;
        // Only the Redis flag changes; each process keeps its local map until its next getNodeMap
        // call sees the new UUID and reloads.
        String newFlag = UUID.randomUUID().toString();
        setRedisValue(key, newFlag, NODE_KEY_KEY_PERIOD);
    }
}
