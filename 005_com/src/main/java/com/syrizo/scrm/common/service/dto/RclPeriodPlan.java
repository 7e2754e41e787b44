/*
 * Carries one period row of a calculation rule's revenue plan: the period's confirmation
 * proportion and its original-currency amounts, with and without tax, plus a status that Jackson
 * maps to the JSON key "_status".
 */
package com.syrizo.scrm.common.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import java.math.BigDecimal;

/**
 * Lombok generates the accessors, equals, hashCode and toString for all fields.
 */
@Data
public class RclPeriodPlan {

    // 行号
    private BigDecimal rowNo;

    // 所属规则id
    private String calculateRuleId;

    // 所属规则code
    private String calculateRuleCode;

    // 期Id
    private String periodId;

    // 期Code
    private String periodCode;

    // 本期确认收入比例
    private BigDecimal currPeriodConfirmProportion;

    // 本期收入金额（不含税）（原币）
    private BigDecimal orimnyNotaxCurrent;

    // 本期收入金额（原币）
    private BigDecimal orimnyCurrent;

    // 本期收入税额（原币）
    private BigDecimal orimnyTaxCurrent;

    // 业务日期
    private String businessDate;

    // 状态
    @JsonProperty("_status")
    private String status;

}
