/*
 * Provides a Redis-backed distributed lock through Redisson: single keys get a reentrant or fair
 * lock, and key sets get one multi lock. Each acquired lock object is cached in a per-thread map.
 * Single locks are keyed by the caller's bare key, and key sets by a hash of the sorted distinct
 * keys. The unlock methods look the lock up in that map, so a lock must be released on the thread
 * that took it. checkExistLock reads Redis directly and ignores the map.
 */
package com.syrizo.scrm.common.component;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.RedissonLockType;
import com.syrizo.scrm.common.utils.HashUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.RedissonMultiLock;
import org.redisson.api.RLock;
import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 基于redis的分布式锁，支持重入锁和公平锁
 */
@Component
public class RedisDistributeLock implements  DistributedLock {
    private static final Logger log = LoggerFactory.getLogger(RedisDistributeLock.class);

	@Autowired
	RedissonClient redisson;
	
	/**
	 * Prepended to every Redis key, while the per-thread map stores the bare key, e.g. prefix "p:"
	 * and key "k" give Redis key "p:k" and map key "k".
	 */
	@Value("${spring.redis.key.prefix}")
	private String redisPrefix;
	
	/**
	 * Static, so one map per thread is shared by every instance, and single-key and multi-key
	 * entries share one key namespace.
	 */
	private static ThreadLocal<Map<String, RLock>> lockThreadLocal = new ThreadLocal<>();

	/**
	 * A non-positive timeout blocks until the lock is held and returns true. A positive one waits
	 * at most that many milliseconds and returns false on expiry. A blank key returns false
	 * without touching Redis.
	 */
	public boolean lock(String key, RedissonLockType lockType, long timeoutMillSec, long leaseMillSec) throws InterruptedException {
		Preconditions.checkArgument(lockType != null, "lockType is null");
		// Any lease below -1 is clamped to -1, e.g. -5 becomes -1, which Redisson treats as no
		// fixed lease with automatic renewal.
		leaseMillSec = leaseMillSec < -1 ? -1 : leaseMillSec;
		if (StringUtils.isBlank(key)) {
			return false;
		}
		String redisKey = redisPrefix + key;
		
		RLock lock = null;
		boolean result = false;
		// Redisson locks are owned per thread, so callers in this JVM that use the same key
		// contend only in Redis, each within its own wait timeout.
		{
			Map<String, RLock> key2Locks = lockThreadLocal.get();
			if (key2Locks == null) {
				key2Locks = Maps.newConcurrentMap();
				lockThreadLocal.set(key2Locks);
			}
			
			// A lock already cached for this key on this thread is reused whatever lockType is
			// passed, so reentry keeps the original type.
			lock = key2Locks.get(key);
			if (lock == null ) {
				switch (lockType) {
				case REENTRANT_LOCK:
					lock = redisson.getLock(redisKey);
					break;
				case FAIR_LOCK:
					lock = redisson.getFairLock(redisKey);
					break;
				default:
					lock = redisson.getLock(redisKey);
					break;
				}
			}

			if (lock == null) {
			    log.error("get lock is null,lock fail with key={}", key);
				throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "get lock is null,lock fail");
			}
			boolean locked = false;
			
            // Only a positive timeout takes the waiting path; both paths pass the lease time to
            // Redisson.
            if (timeoutMillSec > 0) {
                try {
                    locked = lock.tryLock(timeoutMillSec, leaseMillSec, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    log.error("lock was interrupted", e);
                    // Restores the interrupt flag before rethrowing so callers further up still
                    // see it.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            } else {
                lock.lock(leaseMillSec, TimeUnit.MILLISECONDS);
                locked = true;
            }
			
			if (locked) {
				result = true;
				// Recorded under the bare key so unlock(key) on this thread finds it; on reentry
				// the same object is stored again.
				key2Locks.put(key, lock);
			} else {
				result = false;
				log.error("在等待时间内未获取到锁,redisKey={},timeoutMillSec={}",redisKey,timeoutMillSec);
			}
		}
		return result;
	}
	
	@Override
	public void lock(String key) throws InterruptedException{
		// Timeout 0 selects the blocking path, and lease -1 lets Redisson keep renewing while the
		// lock is held.
		lock(key, RedissonLockType.REENTRANT_LOCK,0,-1);
	}
	
	@Override
	public void lock(String key, long leaseTime, TimeUnit timeUnit) throws InterruptedException {
		// Converts before delegating, e.g. 5 SECONDS becomes 5000 ms, with a blocking wait.
		long leaseTimeMillSec = TimeUnit.MILLISECONDS.convert(leaseTime, timeUnit);
		lock(key, RedissonLockType.REENTRANT_LOCK,0,leaseTimeMillSec);
	}
	
	/**
	 * The first long is converted as the lease and the second as the wait timeout, in that order.
	 */
	@Override
	public void lock(String key, long leaseTime,long timeout, TimeUnit timeUnit) throws InterruptedException {
		long timeoutMillSec = TimeUnit.MILLISECONDS.convert(timeout, timeUnit);
		long leaseTimeMillSec = TimeUnit.MILLISECONDS.convert(leaseTime, timeUnit);
		// A false result means the wait expired, and it is turned into an exception here instead
		// of a return value.
		if (!lock(key, RedissonLockType.REENTRANT_LOCK,timeoutMillSec,leaseTimeMillSec)) {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "在等待时间内未获取到锁");
		}
	}
	
	@Override
	public boolean tryLock(String key, long timeoutMillSec) throws InterruptedException{
		// With no lease, a successful lock is held until unlocked; a timeout of 0 or less blocks
		// like lock(key).
		return lock(key,RedissonLockType.REENTRANT_LOCK,timeoutMillSec,-1);
	}

	@Override
	public void unlock(String localKey) {
		if (StringUtils.isBlank(localKey)) {
        	return;
        }
		
		Map<String, RLock> key2Locks = lockThreadLocal.get();
		if (MapUtils.isEmpty(key2Locks)) {
			return;
		}
		
		RLock lock = key2Locks.get(localKey);
		if (lock != null) {
		    // Removed first so a fully released lock leaves the map. It is stored again only if
		    // this thread still holds it, e.g. after two lock calls the first unlock leaves a hold
		    // count of 1 and keeps the entry.
		    key2Locks.remove(localKey);
			lock.unlock();
			// Multi locks are never stored again, so one unlock clears the map entry for a key
			// set.
			if (!(lock instanceof RedissonMultiLock) && lock.isHeldByCurrentThread()) {
				key2Locks.put(localKey, lock);
			}
		}else {
			log.warn("thread without lock, not need to unlock");
		}
	}
	
	@Override
	public void multiLock(Collection<String> keys) throws InterruptedException {
        if (CollectionUtils.isEmpty(keys)) {
        	return;
        }
        // A blank key throws IllegalArgumentException before any lock is touched.
        keys.stream().forEach(key->{
        	Preconditions.checkArgument(StringUtils.isNotBlank(key), "lock object can not be null or empty");
        });
        
        // Deduplicating and sorting makes one set give the same hash and sub-lock order in any
        // input order, e.g. [b, a, a] becomes [a, b].
        List<String> lockKeys = keys.stream().distinct().sorted().collect(Collectors.toList());
        String localKey = HashUtils.hash(lockKeys);
        
		RLock lock = null;
		// Interning gives one monitor per distinct hash in this JVM, so local threads locking the
		// same set queue here, and the monitor stays held while lock() waits on Redis.
		synchronized (localKey.intern()) {
			Map<String, RLock> lockMap = lockThreadLocal.get();
			if (lockMap == null) {
				lockMap = Maps.newConcurrentMap();
				lockThreadLocal.set(lockMap);
			}
			
			lock = lockMap.get(localKey);
			if (lock == null ) {
				lock = getRedissonMultiLock(lockKeys);
			}

			if (lock == null) {
			    log.error("get lock is null,lock fail with key={}", keys);
				throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "get lock is null,lock fail");
			}
			log.info("key={} ready to lock",localKey);
			boolean locked = false;
			// No lease or wait limit is passed, so this blocks until every sub-lock is held.
			lock.lock();
			locked = true;
			if (locked) {
				lockMap.put(localKey, lock);
			} else {
				throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "在等待时间内未获取到锁");
			}
			log.info("key={} locked ",localKey);
		}//for synchronized
	}
	
	@Override
	public boolean tryMultiLock(Collection<String> keys, long timeoutMillSec) throws InterruptedException {
	    // Unlike multiLock, an empty collection reports false here.
	    if (CollectionUtils.isEmpty(keys)) {
        	return false;
        }
        keys.stream().forEach(key->{
        	Preconditions.checkArgument(StringUtils.isNotBlank(key), "lock object can not be null or empty");
        });
        
        List<String> lockKeys = keys.stream().distinct().sorted().collect(Collectors.toList());
        String localKey = HashUtils.hash(lockKeys);
        
		RLock lock = null;
		boolean result = true;
		synchronized (localKey.intern()) {
			Map<String, RLock> lockMap = lockThreadLocal.get();
			if (lockMap == null) {
				lockMap = Maps.newConcurrentMap();
				lockThreadLocal.set(lockMap);
			}
			
			lock = lockMap.get(localKey);
			if (lock == null ) {
				lock = getRedissonMultiLock(lockKeys);
			}

			if (lock == null) {
			    log.error("get lock is null,lock fail with key={}", keys);
				throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "get lock is null,lock fail");
			}
			log.info("key={} ready to lock",localKey);
			boolean locked = false;
			if (timeoutMillSec > 0) {
                try {
                    // Only the wait time is passed; the multi lock gets no explicit lease.
                    locked = lock.tryLock(timeoutMillSec, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    log.error("lock was interrupted", e);
                    throw e;
                }
            } else {
                lock.lock();
                locked = true;
            }
			if (locked) {
				result = true;
				lockMap.put(localKey, lock);
			} else {
				result = false;
				log.error("在等待时间内未获取到锁,lockKeys={},timeoutMillSec={}",
				        lockKeys,
				        timeoutMillSec);
			}
			log.info("key={} locked ",localKey);
		}//for synchronized
		return result;
	}
	
	/**
	 * 获取多个key的redis锁对象
	 */
	private RLock getRedissonMultiLock(List<String> lockKeys){
		// Each sub-lock is a plain reentrant lock on the prefixed key, the same Redis key the
		// single-key lock uses for that name.
		List<RLock> subLocks = Lists.newArrayList();
		for(String lockKey : lockKeys) {
			lockKey = redisPrefix + lockKey;
			subLocks.add(redisson.getLock(lockKey));
		}
		// The multi lock counts as acquired only when all of its sub-locks are.
		return redisson.getMultiLock(subLocks.toArray(new RLock[0]));
	}

	
	@Override
	public void unlockMultiLock(Collection<String> keys) {

        if (CollectionUtils.isEmpty(keys)) {
        	return;
        }
        
        keys.stream().forEach(key->{
        	Preconditions.checkArgument(StringUtils.isNotBlank(key), "lock object can not be null or empty");
        });
        
        List<String> lockKeys = keys.stream().distinct().sorted().collect(Collectors.toList());
        // Recomputes the same hash as multiLock and tryMultiLock so the cached entry is found.
        String keyCode = HashUtils.hash(lockKeys);
        try {
			unlock(keyCode);
		} catch (Exception e) {
			log.error("unlock fail with error",e);
		}
	}
	
	// 键存在且hash中有持有记录时才视为锁存在
	static final String CHECK_EXISTS_SCRIPT = "if (redis.call('exists', KEYS[1]) == 0) then " +
            "return false; " +
        "end; " +
            "if (redis.call('hlen', KEYS[1]) > 0) then " +
            "return true; " +
        "end; " +
        "return false;";
	
	
	@Override
	public boolean checkExistLock(String key) {
		if (StringUtils.isEmpty(key)) {
			return false;
		}
		String redisKey = redisPrefix + key;
		// Reports a holder on any thread or process, not only the current one, using the prefixed
		// key that single-key locks use.
		return (Boolean) redisson.getScript().eval(RScript.Mode.READ_ONLY, CHECK_EXISTS_SCRIPT,
				RScript.ReturnType.BOOLEAN, Lists.newArrayList(new Object[]{redisKey}), new Object[0]);
	}
}
