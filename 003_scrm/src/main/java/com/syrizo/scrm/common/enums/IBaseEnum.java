/*
 * Supplies getValue and getName defaults that throw UnsupportedOperationException, so implementers
 * must override whichever one they call.
 */
package com.syrizo.scrm.common.enums;

public interface IBaseEnum {

    default Integer getValue() {
        throw new UnsupportedOperationException("未实现getValue方法");
    }

    default String getName() {
        throw new UnsupportedOperationException("未实现getName方法");
    }
}
