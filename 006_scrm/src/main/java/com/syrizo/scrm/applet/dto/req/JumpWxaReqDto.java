/*
 * Jump target inside the applet: a path, a query string and an environment version.
 */
package com.syrizo.scrm.applet.dto.req;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class JumpWxaReqDto {
    /**
     * Jackson maps this field to env_version both ways.
     */
    @JsonProperty("env_version")
    private String envVersion;
    private String query;
    private String path;
}
