/*
 * Generic response envelope with a numeric code, a message, a payload and optional paging info,
 * returned by the permission scan clients. Static factories build success results (code 0),
 * bad-request results (code 400 or a given code) and error results. The instance methods each set
 * one field and return the same object, so calls can be chained.
 */
package com.syrizo.scrm.permission.feign;

import com.syrizo.common.errorcode.UniverseErrorCode;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.ErrorCodeUtil;

import java.io.Serializable;

import lombok.Data;

/**
 * Rest返回对象封装
 *
 */
@Data
public class RestResult<T> implements Serializable {

    private static final long serialVersionUID = 4361875823065720972L;

    /**
     * 错误码
     */
    private long code;
    /**
     * 消息，当错误时附带返回消息
     */
    private String msg;
    /**
     * 返回数据对象
     */
    private T data;
    /**
     * 分页对象
     */
    private PageDto pageDto;


    /**
     * The default state is code 0 with an empty message, which matches the ok() factories.
     */
    public RestResult() {
        this.code = 0;
        this.msg = "";
        this.data = null;
        this.pageDto = null;
    }

    public RestResult(long code, String msg) {
        this.code = code;
        this.msg = msg;
        data = null;
        pageDto = null;
    }

    public RestResult(long code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        pageDto = null;
    }

    public RestResult(long code, String msg, T data, PageDto pageDto) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.pageDto = pageDto;
    }

    /**
     * 创建OK请求的返回对象
     *
     * @return Result
     */
    public RestResult<T> okRequest() {
        // This sets 200, while the ok() factories use 0, so callers that compare codes must know
        // which path built the result.
        this.code = 200;
        return this;
    }

    /**
     * 设置返回属性值
     */
    public RestResult<T> data(T data) {
        this.data = data;
        return this;
    }

    /**
     * 设置属性值
     */
    public RestResult<T> msg(String msg) {
        this.msg = msg;
        return this;
    }

    /**
     * 设置属性值
     */
    public RestResult<T> code(long code) {
        this.code = code;
        return this;
    }

    /**
     * 设置属性值
     */
    public RestResult<T> pageDto(PageDto pageDto) {
        this.pageDto = pageDto;
        return this;
    }

    /**
     * OK请求的返回对象-泛型<T>类型
     */
    public static <T> RestResult<T> ok() {
        // Success results use code 0 and an empty message rather than null.
        return new RestResult<>(0L, "");
    }

    /**
     * OK请求的返回对象-泛型<T>类型
     */
    public static <T> RestResult<T> ok(T data) {
        return new RestResult<>(0L, "", data);
    }

    /**
     * OK请求的返回对象-泛型<T>类型
     */
    public static <T> RestResult<T> ok(T data, PageDto pageDto) {
        return new RestResult<>(0L, "", data, pageDto);
    }

    /**
     * 创建BAD请求的返回对象-泛型<T>类型
     */
    public static <T> RestResult<T> badRequest() {
        // Bad-request results leave msg null, unlike ok(), which sets an empty string; data and
        // pageDto are also null.
        return new RestResult<>(400L, null);
    }

    /**
     * 创建BAD请求的返回对象-泛型<T>类型
     */
    public static <T> RestResult<T> badRequest(int code) {
        // The int code widens to long; for example, PermScannerHystrix passes -1, which gives code
        // -1 with a null message.
        return new RestResult<>(code, null);
    }

    /**
     * 创建错误码返回对象-泛型<T>类型
     */
    public static <T> RestResult<T> error(UniverseErrorCode errorCode) {
        // The numeric code comes from ErrorCodeUtil.getUniverseErrorCode, and the message comes
        // from the error code itself.
        return new RestResult<>(ErrorCodeUtil.getUniverseErrorCode(errorCode), errorCode.getMessage());
    }

    /**
     * 创建错误码返回对象-泛型<T>类型
     *
     * @param message :错误消息需要包含错误码具体信息
     */
    public static <T> RestResult<T> error(UniverseErrorCode errorCode, String message) {
        // This uses the same code lookup, but the caller's message replaces the error code's own
        // message.
        return new RestResult<>(ErrorCodeUtil.getUniverseErrorCode(errorCode), message);
    }

    /**
     * 创建错误码返回对象-泛型<T>类型
     */
    public static <T> RestResult<T> error(UniverseErrorCode errorCode, String message, T result) {
        return new RestResult<>(ErrorCodeUtil.getUniverseErrorCode(errorCode), message, result);
    }

}
