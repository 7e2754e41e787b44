/*
 * Exercises the Redis-backed lock component inside a started application. It checks from a second
 * thread that a key held here cannot be taken there, because a lock belongs to the thread that
 * took it. Each test makes a fresh random key, so runs do not share lock state. The tests cover
 * plain, timed and reentrant locks, lease expiry, and a multi-lock that leaves no key held when it
 * fails.
 */
package com.syrizo.scrm.common.component;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Locks held in Redis through Redisson: one holder per key across threads, multi-locks over sorted keys. */
@SpringBootTest(classes = Main.class)
class RedisDistributeLockTest {
    @Autowired RedisDistributeLock lock;

    /**
     * One thread reused by every test, so a lock it takes is held by a different thread than the
     * test's own, and the unlock has to be submitted back to it.
     */
    final ExecutorService other = Executors.newSingleThreadExecutor();

    /**
     * Runs the call on the other thread and blocks for its result, so a tryLock there reports
     * whether a second holder could get the key.
     */
    boolean inOtherThread(Callable<Boolean> c) throws Exception {
        return other.submit(c).get();
    }

    @Test
    void oneHolderPerKeyUntilUnlocked() throws Exception {
        String key = "test:" + UUID.randomUUID();
        assertFalse(lock.checkExistLock(key));
        lock.lock(key);
        assertTrue(lock.checkExistLock(key));
        // While this thread holds the key, a 200 ms try from the other thread returns false.
        assertFalse(inOtherThread(() -> lock.tryLock(key, 200)));
        lock.unlock(key);
        assertFalse(lock.checkExistLock(key));
        assertTrue(inOtherThread(() -> lock.tryLock(key, 200)));
        // The other thread now holds the key, so this thread's try fails too, and the unlock on
        // the next line has to run on that thread.
        assertFalse(lock.tryLock(key, 200));
        other.submit(() -> lock.unlock(key)).get();
        // A blank key gets false instead of a lock.
        assertFalse(lock.tryLock(" ", 200));
    }

    @Test
    void multiLockTakesEverySubKey() throws Exception {
        String a = "test:" + UUID.randomUUID(), b = "test:" + UUID.randomUUID();
        assertTrue(inOtherThread(() -> lock.tryLock(b, 200)));
        // Because b is held elsewhere, the multi-lock over a and b fails within 300 ms and a is
        // left free rather than half taken.
        assertFalse(lock.tryMultiLock(Arrays.asList(a, b), 300));
        assertFalse(lock.checkExistLock(a));
        other.submit(() -> lock.unlock(b)).get();
        // Order and repeats in the list do not matter: b, a, a still ends with both keys held.
        assertTrue(lock.tryMultiLock(Arrays.asList(b, a, a), 300));
        assertTrue(lock.checkExistLock(a) && lock.checkExistLock(b));
        assertFalse(inOtherThread(() -> lock.tryLock(a, 200)));
        // Releasing the multi-lock frees both keys.
        lock.unlockMultiLock(Arrays.asList(a, b));
        assertFalse(lock.checkExistLock(a) || lock.checkExistLock(b));
    }
    @Test
    void aWaitingHolderDoesNotHoldUpATimedTryAndALeaseEnds() throws Exception {
        String key = "test:" + UUID.randomUUID();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        lock.lock(key);
        // A second thread blocks in lock() until the main thread lets go, then releases at once.
        Future<?> waiting = pool.submit(() -> {
            lock.lock(key);
            lock.unlock(key);
            return null;
        });
        // Gives the waiter time to start waiting before the timed try is made.
        Thread.sleep(300);
        // With one thread already waiting, a 200 ms try from the pool's other thread still returns
        // false within the 5 s bound instead of queuing behind it.
        assertFalse(pool.submit(() -> lock.tryLock(key, 200)).get(5, TimeUnit.SECONDS));
        lock.unlock(key);
        waiting.get(5, TimeUnit.SECONDS);
        pool.shutdown();

        // A 300 ms lease is gone after one second without any unlock.
        lock.lock(key, 300, TimeUnit.MILLISECONDS);
        Thread.sleep(1000);
        assertFalse(lock.checkExistLock(key));
    }

    @Test
    void theTimedLockHoldsForItsLeaseAndFailsAfterItsWait() throws Exception {
        String key = "test:" + UUID.randomUUID();
        // Lease 300 ms and wait 5000 ms: the key is free again after one second.
        lock.lock(key, 300, 5000, TimeUnit.MILLISECONDS);
        Thread.sleep(1000);
        assertFalse(lock.checkExistLock(key));

        assertTrue(inOtherThread(() -> lock.tryLock(key, 200)));
        // With the key held on the other thread, the 200 ms wait runs out and lock throws
        // BusinessException instead of returning.
        assertThrows(BusinessException.class, () -> lock.lock(key, 5000, 200, TimeUnit.MILLISECONDS));
        other.submit(() -> lock.unlock(key)).get();
    }

    @Test
    void aReenteredLockIsFreedByItsLastUnlock() throws Exception {
        String key = "test:" + UUID.randomUUID();
        lock.lock(key);
        // The same thread takes the key twice, so one unlock still leaves it held.
        lock.lock(key);
        lock.unlock(key);
        assertFalse(inOtherThread(() -> lock.tryLock(key, 200)));
        lock.unlock(key);
        assertFalse(lock.checkExistLock(key));
    }
}
