/*
 * Carries a web call user's account name, password and two service numbers, each mapped to a
 * camel-case JSON key.
 */
package com.syrizo.scrm.call.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WebCallAccountInfo {
    /**
     * 网络外呼用户信息
     */
    @JsonProperty("accountName")
    private String account_name;
    private String password;
    @JsonProperty("serviceNo")
    private String service_no;
    /**
     * Stays null if the JSON lacks this key.
     */
    @JsonProperty("serviceNoVoice")
    private String service_no_voice;
}
