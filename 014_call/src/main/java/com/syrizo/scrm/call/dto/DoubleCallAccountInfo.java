/*
 * Carries a double-call vendor's account settings: credentials, account id, pbx, secret key and
 * host, with camel-case JSON keys for two fields.
 */
package com.syrizo.scrm.call.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DoubleCallAccountInfo {
    /**
     * 外呼厂商参数传参
     */
    @JsonProperty("accountName")
    private String account_name;
    private String password;
    @JsonProperty("accountId")
    private String account_id;
    private String pbx;
    private String secretkey;
    private String host;
    /**
     * Starts empty, not null, unless a value is given.
     */
    private String defaultExtenType= "";
}
