/*
 * Generic result wrapper for the websocket service, built through the static ok factory or the
 * all-args constructor and adjusted by chainable setters.
 */
package com.syrizo.scrm.websocket.service.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ws 服务的返回结果，code为0表示成功
 */
@Data
@NoArgsConstructor
public class WsRestResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private long code;
    private String msg;
    private T data;

    public WsRestResponse(long code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> WsRestResponse<T> ok(T data) {
        // Success uses code 0 and an empty message rather than null.
        return new WsRestResponse<>(0L, "", data);
    }

    /**
     * Sets code 400 on this same instance and returns it, so it can be chained with msg(...)
     * without allocating a new object.
     */
    public WsRestResponse<T> badRequest() {
        this.code = 400L;
        return this;
    }

    public WsRestResponse<T> code(long code) {
        this.code = code;
        return this;
    }

    public WsRestResponse<T> msg(String msg) {
        this.msg = msg;
        return this;
    }
}
