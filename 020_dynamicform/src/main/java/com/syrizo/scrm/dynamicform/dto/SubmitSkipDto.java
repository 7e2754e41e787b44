/*
 * Holds the jump-after-submit settings for a single form, identified by its id.
 */
package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * Lombok supplies accessors; Integer flags stay null when unset.
 */
@Data
public class SubmitSkipDto {
    private String id;
    /**
     * 是否开启跳转
     */
    private Integer skip;
    /**
     * 跳转类型
     */
    private Integer skipType;
    /**
     * 跳转链接
     */
    private String skipUrl;
    /**
     * 跳转描述
     */
    private String skipDesc;
}
