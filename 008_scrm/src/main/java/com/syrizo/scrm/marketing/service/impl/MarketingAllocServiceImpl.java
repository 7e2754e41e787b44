/*
 * Keeps a Redis list per plan and group that spreads new contacts across users in proportion to
 * their weights. genRedisAllocCache loads the plan's users on the caller thread and rebuilds the
 * lists on a pool thread. Only groups of type WEIGHT are rebuilt. Their weights are divided by
 * their GCD, each user is repeated weight/gcd times, the entries are shuffled, and the list is
 * replaced with a Lua script. getRedisAllocCache pops one entry per call. It rebuilds the list
 * from the database synchronously when the list is empty, and asynchronously from the popped entry
 * when that pop emptied the list. delRedisAllocCache removes the keys of the given groups.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlanGroupUser;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupUserMapper;
import com.syrizo.scrm.marketing.dto.MarketingCacheDto;
import com.syrizo.scrm.marketing.enums.MarketingAllocType;
import com.syrizo.scrm.marketing.service.MarketingAllocService;
import com.syrizo.trace.utils.TraceIdUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Service;

@Service
public class MarketingAllocServiceImpl implements MarketingAllocService {
    private static final Logger log = LoggerFactory.getLogger(MarketingAllocServiceImpl.class);

    @Resource
    private MarketingPlanGroupUserMapper marketingPlanGroupUserMapper;

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    /**
     * MessageFormat formats Long arguments with the locale's grouping, e.g. planId 12345 may give
     * "marketing:alloc:12,345:7". Every key here is built with this same pattern, so all uses stay
     * consistent.
     */
    private static final String MARKETING_REDIS_ALLOC_KEY_PREFIX = "marketing:alloc:{0}:{1}";

    /**
     * The script deletes the key and LPUSHes each argument in order, all inside one atomic script,
     * so readers never see a half-built list. Pushing [a,b,c] leaves the list as c,b,a, so
     * rightPop returns a first, which follows the shuffled order.
     */
    private final static String SCRIPT = "local values = ARGV\n" +
            "local result\n" +
            "redis.call(\"del\",KEYS[1]) \n" +
            "for k,v in ipairs(values) do\n" +
            "    result = redis.call('LPUSH',KEYS[1],v)\n" +
            "end\n" +
            "return 1";

    private final int size = Runtime.getRuntime().availableProcessors();

    /**
     * The pool has cores threads at its base and up to twice that, with 2048 queue slots. Extra
     * threads start only once the queue is full. Beyond that, CallerRunsPolicy makes the
     * submitting thread do the work, so no rebuild is dropped.
     */
    private final ExecutorService threadPool = new ThreadPoolExecutor(size, size * 2,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(2048),
            new NamedThreadFactory("marketingAllocService"),
            new ThreadPoolExecutor.CallerRunsPolicy());

    @PostConstruct
    public void init(){
        // 添加线程池监控
        ThreadPoolMonitorUtils.addToMonitor(threadPool);
    }

    @Override
    public void genRedisAllocCache(Long marketingPlanId) {
        log.info("genRedisAllocCache,marketingPlanId:{}",marketingPlanId);
        if (marketingPlanId == null){
            return;
        }
        List<MarketingPlanGroupUser> marketingPlanGroupUsers = marketingPlanGroupUserMapper.queryHaveAllocTypeUsers(marketingPlanId);
        if (CollectionUtils.isEmpty(marketingPlanGroupUsers)){
            log.info("genRedisAllocCache,marketingPlanId:{},marketingPlanGroupUsers is empty",marketingPlanId);
            return;
        }
        String traceId = TraceIdUtils.getTraceId();
        threadPool.submit(() -> {
            TraceIdUtils.setTraceId(traceId);
            handleData(marketingPlanId, marketingPlanGroupUsers);
        });
    }

    /**
     * Groups the users by planGroupId and rebuilds one Redis list per group.
     */
    private void handleData(Long marketingPlanId, List<MarketingPlanGroupUser> marketingPlanGroupUsers) {
        if (CollectionUtils.isEmpty(marketingPlanGroupUsers)){
            return;
        }
        Map<Long, List<MarketingPlanGroupUser>> groupUsersMap = new HashMap<>();
        for (MarketingPlanGroupUser marketingPlanGroupUser : marketingPlanGroupUsers) {
            Long planGroupId = marketingPlanGroupUser.getPlanGroupId();
            List<MarketingPlanGroupUser> orDefault = groupUsersMap.getOrDefault(planGroupId,new ArrayList<>());
            orDefault.add(marketingPlanGroupUser);
            groupUsersMap.put(planGroupId, orDefault);
        }

        // 按营销群id处理数据
        for (Map.Entry<Long, List<MarketingPlanGroupUser>> entry : groupUsersMap.entrySet()) {
            Long planGroupId = entry.getKey();
            List<MarketingPlanGroupUser> groupUsers = entry.getValue();
            if (CollectionUtils.isEmpty(groupUsers)){
                continue;
            }
            // The group's allocation type is taken from its first user.
            Integer groupAllocType = groupUsers.get(0).getGroupAllocType();
            MarketingAllocType marketingAllocType = MarketingAllocType.get(groupAllocType);
            // Groups of any other type are skipped, and any existing key for them is left as it
            // is.
            if (marketingAllocType == null || !MarketingAllocType.WEIGHT.equals(marketingAllocType)){
                continue;
            }

            // 权重不对，不能小于1
            Set<Integer> weights = new HashSet<>();
            Map<Long, Integer> userIdWeightMap = new HashMap<>();
            for (MarketingPlanGroupUser planGroupUser : groupUsers) {
                Integer weight = planGroupUser.getWeight();
                Long id = planGroupUser.getId();
                // Null or non-positive weights are left out of both the GCD and the map, so those
                // users are never allocated.
                if (weight == null || weight <= 0) {
                    continue;
                }
                weights.add(weight);
                userIdWeightMap.put(id, weight);
            }
            if (userIdWeightMap.isEmpty()){
                log.info("genRedisAllocCache,groupId:{},weight is empty",planGroupId);
                continue;
            }
            // 权重等比例缩小(gcd)
            int gcd = findGCD(weights);
            // 缓存redis
            insertWeightRedisCache(marketingPlanId, planGroupId,gcd,userIdWeightMap);
        }
    }

    private void insertWeightRedisCache(Long planId, Long groupId, int gcd, Map<Long, Integer> userIdWeightMap) {
        if (planId == null){
            return;
        }
        if (groupId == null){
            return;
        }
        // Guards the division below against a zero or negative divisor.
        if (gcd <= 0){
            gcd = 1;
        }
        if (userIdWeightMap.isEmpty()){
            return;
        }
        log.info("insertRedisCache,planId:{},groupId:{},gcd:{},userIdWeightMap:{}",planId,groupId,gcd,userIdWeightMap);
        List<Long> allGroupUserIds = new ArrayList<>();
        for (Map.Entry<Long, Integer> map : userIdWeightMap.entrySet()) {
            Long groupUserId = map.getKey();
            Integer originWeight = map.getValue();
            // 权重等比例缩小
            int weight = originWeight / gcd;
            for (int i = 0; i < weight; i++) {
                allGroupUserIds.add(groupUserId);
            }
        }
        if (CollectionUtils.isEmpty(allGroupUserIds)){
            log.info("insertRedisCache,planId:{},groupId:{},allGroupUserIds is empty",planId,groupId);
            return;
        }
        // 打散
        Collections.shuffle(allGroupUserIds);
        List<String> data = new ArrayList<>();
        for (Long groupUserId : allGroupUserIds) {
            // Every entry carries the gcd and the full weight map, so the list can be rebuilt from
            // any popped entry without the database.
            MarketingCacheDto dto = new MarketingCacheDto();
            dto.setGcd(gcd);
            dto.setUserWeightMap(userIdWeightMap);
            dto.setGroupUserId(groupUserId);
            data.add(JSONObject.toJSONString(dto));
        }
        String key = MessageFormat.format(MARKETING_REDIS_ALLOC_KEY_PREFIX, planId, groupId);
        // lua脚本
        syncCache(key,data);
    }

    /**
     * Failures are only logged, so the key may keep its previous contents.
     */
    private void syncCache(String key, List<String> data) {
        try {
            stringRedisTemplate.execute(new DefaultRedisScript<>(SCRIPT, Long.class), Collections.singletonList(key), data.toArray());
        } catch (Exception e) {
            log.error("syncCache error",e);
        }

    }

    /**
     * Folds the two-argument version over the set, starting from its first element. A single
     * weight {6} gives gcd(6,6)=6, and an empty set gives 1.
     */
    public static int findGCD(Set<Integer> set) {
        if(CollectionUtils.isEmpty(set)) {
            return 1;
        }
        int gcd = set.iterator().next();
        for(int num : set) {
            gcd = findGCD(gcd, num);
        }
        return gcd;
    }

    /**
     * Euclid's algorithm: gcd(4,6) goes to gcd(6,4), then gcd(4,2), then gcd(2,0), which returns
     * 2.
     */
    public static int findGCD(int a, int b) {
        if(b == 0) {
            return a;
        }
        return findGCD(b, a % b);
    }

    @Override
    public void delRedisAllocCache(Long planId,Collection<Long> groupIds) {
        log.info("delRedisAllocCache,planId:{},groupIds:{}",planId,groupIds);
        if (planId == null){
            return;
        }
        if (CollectionUtils.isEmpty(groupIds)){
            return;
        }
        // Collecting the keys into a set removes duplicate group ids before the single delete
        // call.
        Set<String> keys = new HashSet<>();
        for (Long groupId : groupIds) {
            String key = MessageFormat.format(MARKETING_REDIS_ALLOC_KEY_PREFIX, planId, groupId);
            keys.add(key);
        }
       Long delete = stringRedisTemplate.delete(keys);
        log.info("delRedisAllocCache,planId:{},delete:{}",planId,delete);
    }

    @Override
    public MarketingCacheDto getRedisAllocCache(Long planId, Long groupId) {
        log.info("getRedisAllocCache,planId:{},groupId:{}",planId,groupId);
        if (planId == null){
            return null;
        }
        if (groupId == null){
            return null;
        }
        String key = MessageFormat.format(MARKETING_REDIS_ALLOC_KEY_PREFIX, planId, groupId);
        // rightPop takes the entry pushed first, which is the first in shuffled order.
        String value = stringRedisTemplate.opsForList().rightPop(key);
        if (StringUtils.isBlank(value)) {
            // 重新生成缓存
            this.handleData(planId, marketingPlanGroupUserMapper.queryHaveAllocTypeUsers(planId));
            value = stringRedisTemplate.opsForList().leftPop(key);
        }
        // The value is still blank when the group has no weighted users or its type is not WEIGHT.
        if (StringUtils.isBlank(value)) {
            log.info("getRedisAllocCache,planId:{},groupId:{},redis cache is blank", planId, groupId);
            return null;
        }
        MarketingCacheDto marketingCacheDto = null;
        try {
            marketingCacheDto = JSONObject.parseObject(value, MarketingCacheDto.class);
        } catch (Exception e) {
            log.error("getRedisAllocCache,planId:{},groupId:{},parseObject error",planId,groupId,e);
            return null;
        }

        // 如果缓存个数小于等于0，重新生成缓存
        Long remainSize = stringRedisTemplate.opsForList().size(key);
        if (remainSize != null && remainSize > 0) {
            return marketingCacheDto;
        }
        log.info("getRedisAllocCache,planId:{},groupId:{},alloc size is zero,reset cache,size:{}",planId,groupId, remainSize);
        // 异步重新生成营销活动的缓存
        String traceId = TraceIdUtils.getTraceId();
        MarketingCacheDto finalMarketingCacheDto = marketingCacheDto;
        // The rebuild uses the popped entry's gcd and weight map, so weight changes in the
        // database take effect only through genRedisAllocCache or the synchronous path.
        threadPool.submit(() -> {
            TraceIdUtils.setTraceId(traceId);
            this.insertWeightRedisCache(planId, groupId, finalMarketingCacheDto.getGcd(), finalMarketingCacheDto.getUserWeightMap());
        });
        return marketingCacheDto;
    }
}
