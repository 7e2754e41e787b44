/*
 * Carries shop, mobile and school fields, with accessors generated by Lombok.
 */
package com.syrizo.scrm.system.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class CanBuyReq {
    @JsonProperty("shop_id")
    private String shopId;
    private String mobile;
    @JsonProperty("shop_type")
    private String shopType;
    @JsonProperty("school_id")
    private String schoolId;
}
