/*
 * Declares the numeric code and message that an error code supplies.
 */
package com.syrizo.common.errorcode;

/**
 * 错误码：数字编码及描述
 */
public interface UniverseErrorCode {
    int getCode();

    String getMessage();
}
