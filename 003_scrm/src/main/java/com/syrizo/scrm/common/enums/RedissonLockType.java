/*
 * Names two lock kinds, each holding only a descriptive label.
 */
package com.syrizo.scrm.common.enums;

public enum RedissonLockType {

    REENTRANT_LOCK("可重入锁"),FAIR_LOCK("公平锁");


    String type;

    RedissonLockType(String type) {
        this.type=type;
    }


}
