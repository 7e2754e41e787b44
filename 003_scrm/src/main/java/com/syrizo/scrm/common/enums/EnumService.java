/*
 * Contract for enums that expose an int code and a description.
 */
package com.syrizo.scrm.common.enums;

/**
 * 带编码和描述的枚举
 */
public interface EnumService {
    int getValue();

    String getDesc();
}
