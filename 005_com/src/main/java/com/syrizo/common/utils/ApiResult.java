/*
 * The body an API returns, holding a numeric code, a message and optional data. ApiResultUtils
 * fills it with 200 on success.
 */
package com.syrizo.common.utils;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口返回结果：错误码、消息和数据
 */
@Data
@NoArgsConstructor
public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private long code;
    private String msg;
    private Object data;

    public ApiResult(long code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
