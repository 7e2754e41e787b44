/*
 * Contract for locks named by string keys and held across processes: one key is taken blocking,
 * with a lease that lapses by itself, with a bounded wait, or by a timed try, and key collections
 * are taken and released as one unit.
 */
package com.syrizo.scrm.common.component;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * 分布式锁
 */
public interface DistributedLock {
    /** 阻塞直到获得锁 */
    void lock(String key) throws InterruptedException;

    /** 阻塞直到获得锁，持有leaseTime后自动释放 */
    void lock(String key, long leaseTime, TimeUnit timeUnit) throws InterruptedException;

    /** 最多等待timeout获取锁，未获得时抛出异常；持有leaseTime后自动释放 */
    void lock(String key, long leaseTime, long timeout, TimeUnit timeUnit) throws InterruptedException;

    /** 在timeoutMillSec内尝试获得锁 */
    boolean tryLock(String key, long timeoutMillSec) throws InterruptedException;

    void unlock(String key);

    /** 同时锁住多个key */
    void multiLock(Collection<String> keys) throws InterruptedException;

    boolean tryMultiLock(Collection<String> keys, long timeoutMillSec) throws InterruptedException;

    /**
     * Releases together the keys taken by multiLock or tryMultiLock.
     */
    void unlockMultiLock(Collection<String> keys);

    /** 锁是否被持有 */
    boolean checkExistLock(String key);
}
