/*
 * Carries the status code and enterprise id returned by a login callback.
 */
package com.syrizo.scrm.permission.dto;

import lombok.Data;

/**
 * 登录回调返回
 */
@Data
public class LoginCallbackDto {

    private int code;

    /**
     * 企业id
     */
    private String corpId;
}
