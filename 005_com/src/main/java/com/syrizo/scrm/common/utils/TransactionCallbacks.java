/*
 * Defers actions until the current Spring-managed transaction commits or finishes, and runs them
 * immediately when no transaction synchronization is active.
 */
package com.syrizo.scrm.common.utils;

import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 事务结束后才执行的动作；当前线程没有事务时立即执行
 */
public final class TransactionCallbacks {

    private TransactionCallbacks() {
    }

    /** 事务提交后执行，回滚则不执行 */
    public static void afterCommit(Runnable action) {
        // With no active synchronization there is nothing to register with, so the action runs at
        // once on the caller's thread.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            action.run();
            return;
        }
        // The action runs after the commit has finished, so an exception it throws cannot undo the
        // commit.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                action.run();
            }
        });
    }

    /** 事务结束（提交或回滚）后执行 */
    public static void afterCompletion(Runnable action) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            action.run();
            return;
        }
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCompletion(int status) {
                action.run();
            }
        });
    }
}
