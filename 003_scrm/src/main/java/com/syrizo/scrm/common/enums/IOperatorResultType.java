/*
 * Declares name, getType and getDesc as defaults that throw UnsupportedOperationException. An enum
 * implementing this interface keeps Enum.name(), because class methods take precedence over
 * interface defaults.
 */
package com.syrizo.scrm.common.enums;

public interface IOperatorResultType {
    default String name() {
        throw new UnsupportedOperationException("未实现name方法");
    }

    default Integer getType() {
        throw new UnsupportedOperationException("未实现getType方法");
    }

    default String getDesc() {
        throw new UnsupportedOperationException("未实现getName方法");
    }
}
