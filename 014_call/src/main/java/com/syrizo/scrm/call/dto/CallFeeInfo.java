package com.syrizo.scrm.call.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 普通电话计费信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CallFeeInfo {
    /**
     * 号码扣费金额
     */
    @JsonProperty("number_fee")
    @JsonAlias("numberFee")
    private Integer numberFee;
    /**
     * 通话扣费金额
     */
    @JsonProperty("airtime_fee")
    @JsonAlias("airtimeFee")
    private Integer airtimeFee;
    /**
     * 号码数量
     */
    @JsonProperty("number_count")
    @JsonAlias("numberCount")
    private Integer numberCount;
}
