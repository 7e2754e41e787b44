/*
 * Checks that MsgLock.locked takes a key only while it is free and that unlock frees it again.
 */
package com.syrizo.scrm.event.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class MsgLockTest {
    @Autowired MsgLock msgLock;

    @Test
    void lockIsExclusiveUntilUnlocked() {
        // A random key, so a key left over from another run cannot make the first take fail.
        String key = "msglock-test-" + UUID.randomUUID();
        assertTrue(msgLock.locked(key, 60));
        assertFalse(msgLock.locked(key, 60));
        msgLock.unlock(key);
        assertTrue(msgLock.locked(key, 60));
        // Released so the key does not outlive the test.
        msgLock.unlock(key);
    }
}
