package com.syrizo.scrm.call.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Webcall计费信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WebCallFeeInfo {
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
    /**
     * 并发费用
     */
    @JsonProperty("concurrency_fee")
    @JsonAlias("concurrencyFee")
    private Integer concurrencyFee;
    /**
     * 并发个数
     */
    @JsonProperty("concurrency_count")
    @JsonAlias("concurrencyCount")
    private Integer concurrencyCount;
}
