/*
 * A generic holder for a third-party REST response: an int code, a message and typed data.
 */
package com.syrizo.common.utils;

import java.io.Serializable;

import lombok.Data;

/**
 * 第三方restful接口的返回结果，code为0表示成功
 */
@Data
public class RestfulResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private int code;
    private String msg;
    private T data;
}
