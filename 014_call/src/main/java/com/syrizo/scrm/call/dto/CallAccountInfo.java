/*
 * Carries a call vendor's account name and password; Lombok supplies accessors, equality and both
 * constructors.
 */
package com.syrizo.scrm.call.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 外呼厂商 账号密码
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CallAccountInfo {
    /**
     * 外呼厂商参数传参
     */
    @JsonProperty("accountName")
    private String account_name;
    private String password;
    /**
     * Starts empty, not null, when built with the no-args constructor.
     */
    private String defaultExtenType= "";
}
