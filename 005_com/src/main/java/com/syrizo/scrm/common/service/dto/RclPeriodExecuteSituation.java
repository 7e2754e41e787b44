package com.syrizo.scrm.common.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

public class RclPeriodExecuteSituation {

    private  BigDecimal orimnyDeferrevenueTaxCurrent   ;//	递延收益当期-税额	orimnyDeferrevenueTaxCurrent
    private  BigDecimal orimnyDeferrevenueNotaxCurrent   ;//	递延收益当期-不含税
    private  BigDecimal localmnyDeferrevenueNotaxCurrent   ;//	本位币递延收益当期-不含税	localmnyDeferrevenueNotaxCurrent
    private  BigDecimal localmnyDeferrevenueCurrent   ;//	本位币当期递延收益	localmnyDeferrevenueCurrent
    private  BigDecimal localmnyDeferrevenueTotal   ;//	本位币累计递延收益	localmnyDeferrevenueTotal
    private  BigDecimal localmnyDeferrevenueTaxCurrent   ;//	本位币递延收益当期-税额	localmnyDeferrevenueTaxCurrent
    private  BigDecimal localmnyDeferrevenueNotaxTotal   ;//	本位币累计递延收益-不含税	localmnyDeferrevenueNotaxTotal
    private  BigDecimal settlementQuantityCurrent   ;//	结算数量当期	settlementQuantityCurrent
    private  BigDecimal orimnySettlementNotaxCurrent   ;//	原始币种当期结算-不含税	orimnySettlementNotaxCurrent
    private  BigDecimal orimnySettlementCurrent   ;//	原始币种当期结算-含税	orimnySettlementCurrent
    private  BigDecimal orimnySettlementTaxCurrent   ;//	原始币种当期结算-税额	orimnySettlementTaxCurrent
    private  BigDecimal localmnySettlementNotaxCurrent   ;//	本位币当期结算-不含税	localmnySettlementNotaxCurrent
    private  BigDecimal localmnySettlementCurrent   ;//	本位币当期结算-含税	localmnySettlementCurrent
    private  BigDecimal localmnySettlementTaxCurrent   ;//	本位币当期结算-税额	localmnySettlementTaxCurrent
    private  BigDecimal settlementQuantityTotal   ;//	结算数量累计	settlementQuantityTotal
    private  BigDecimal orimnySettlementNotaxTotal   ;//	原始币种累计结算-不含税	orimnySettlementNotaxTotal
    private  BigDecimal orimnySettlementTotal   ;//	原始币种累计结算-含税	orimnySettlementTotal
    private  BigDecimal orimnySettlementTaxTotal   ;//	原始币种累计结算-税额	orimnySettlementTaxTotal
    private  BigDecimal localmnySettlementNotaxTotal   ;//	本位币累计结算-不含税	localmnySettlementNotaxTotal
    private  BigDecimal localmnySettlementTotal   ;//	本位币累计结算-含税	localmnySettlementTotal
    private  BigDecimal localmnySettlementTaxTotal   ;//	本位币累计结算-税额	localmnySettlementTaxTotal
    private  BigDecimal localmnyScheduleNotaxCurrent   ;//	本位币当期排程-不含税	localmnyScheduleNotaxCurrent
    private  BigDecimal localmnyScheduleTaxTotal   ;//	本位币累计排程-税额	localmnyScheduleTaxTotal
    private  BigDecimal orimnyScheduleNotaxCurrent   ;//	原始币种当期排程-不含税	orimnyScheduleNotaxCurrent
    private  BigDecimal localmnyScheduleTaxCurrent   ;//	本位币当期排程-税额	localmnyScheduleTaxCurrent
    private  BigDecimal localmnyScheduleNotaxTotal   ;//	本位币累计排程-不含税	localmnyScheduleNotaxTotal
    private  BigDecimal localmnyScheduleCurrent   ;//	本位币当期排程-含税	localmnyScheduleCurrent
    private  BigDecimal orimnyScheduleCurrent   ;//	原始币种当期排程-含税	orimnyScheduleCurrent
    private  BigDecimal localmnyScheduleTotal   ;//	本位币累计排程-含税	localmnyScheduleTotal
    private  BigDecimal orimnyScheduleNotaxTotal   ;//	原始币种累计排程-不含税	orimnyScheduleNotaxTotal
    private  BigDecimal orimnyScheduleTaxCurrent   ;//	原始币种当期排程-税额	orimnyScheduleTaxCurrent
    private  BigDecimal orimnyScheduleTotal   ;//	原始币种累计排程-含税	orimnyScheduleTotal
    private  BigDecimal orimnyScheduleTaxTotal   ;//	原始币种累计排程-税额	orimnyScheduleTaxTotal
    private  BigDecimal orimnySettlementCurrentSaved   ;//	原始币种当期结算-含税	orimnySettlementCurrentSaved
    private  BigDecimal localmnyCollectionTotalSaved   ;//	本位币累计回款	localmnyCollectionTotalSaved
    private  BigDecimal localmnySettlementTotalSaved   ;//	本位币累计结算	localmnySettlementTotalSaved
    private  BigDecimal localmnyCollectionCurrentSaved   ;//	本位币当期回款	localmnyCollectionCurrentSaved
    private  BigDecimal localmnySignTotal   ;//	本位币累计签约-含税	localmnySignTotal
    private  BigDecimal localmnyRevenueTaxCurrentSaved   ;//	本位币当期收入-税额	localmnyRevenueTaxCurrentSaved
    private  BigDecimal localmnyRevenueCurrentSaved   ;//	本位币当期收入	localmnyRevenueCurrentSaved
    private  BigDecimal orimnySignTotal   ;//	原始币种累计签约-含税	orimnySignTotal
    private  BigDecimal orimnyCollectionTotalSaved   ;//	原始币种累计回款-含税	orimnyCollectionTotalSaved
    private  BigDecimal orimnyRevenueTaxTotalSaved   ;//	原始币种累计收入-税额	orimnyRevenueTaxTotalSaved
    private  BigDecimal localmnyRevenueTaxTotalSaved   ;//	本位币累计收入-税额	localmnyRevenueTaxTotalSaved
    private  BigDecimal localmnySignNotaxCurrent   ;//	本位币当期签约-不含税	localmnySignNotaxCurrent
    private  BigDecimal signQuantityCurrent   ;//	签约数量	signQuantityCurrent
    private  BigDecimal localmnyRevenueNotaxCurrentSaved   ;//	本位币当期收入-不含税	localmnyRevenueNotaxCurrentSaved
    private  BigDecimal signQuantityCurrentSaved   ;//	签约数量_当期	signQuantityCurrentSaved
    private  BigDecimal orimnySignTaxCurrent   ;//	原始币种当期签约-税额	orimnySignTaxCurrent
    private  BigDecimal settlementQuantityCurrentSaved   ;//	结算数量	settlementQuantityCurrentSaved
    private  BigDecimal orimnyCollectionTaxCurrent   ;//	原始币种当期回款-税额	orimnyCollectionTaxCurrent
    private  BigDecimal orimnySettlementTotalSaved   ;//	原始币种累计结算-含税	orimnySettlementTotalSaved
    private  BigDecimal orimnySignTotalSaved   ;//	原始币种累计签约-含税	orimnySignTotalSaved
    private  BigDecimal orimnyCollectionCurrentSaved   ;//	原始币种-当期回款-含税	orimnyCollectionCurrentSaved
    private  BigDecimal signQuantityTotal   ;//	签约数量_截至当期	signQuantityTotal
    private  BigDecimal orimnySignNotaxTotal   ;//	原始币种累计签约-不含税	orimnySignNotaxTotal
    private  BigDecimal localmnySignCurrent   ;//	本位币当期签约-含税	localmnySignCurrent
    private  BigDecimal orimnyRevenueTotalSaved   ;//	原始币种累计收入-含税	orimnyRevenueTotalSaved
    private  BigDecimal localmnySignTaxTotal   ;//	本位币累计签约-税额	localmnySignTaxTotal
    private  BigDecimal orimnyCollectionCurrent   ;//	原始币种当期回款-含税	orimnyCollectionCurrent
    private  BigDecimal localmnyRevenueNotaxTotalSaved   ;//	本位币累计收入-不含税	localmnyRevenueNotaxTotalSaved
    private  BigDecimal localmnySignTotalSaved   ;//	本位币累计签约	localmnySignTotalSaved
    private  BigDecimal orimnySignCurrentSaved   ;//	原始币种当期签约-含税	orimnySignCurrentSaved
    private  BigDecimal localmnySignTaxCurrent   ;//	本位币当期签约-税额	localmnySignTaxCurrent
    private  BigDecimal orimnySignTaxTotal   ;//	原始币种累计签约-税额	orimnySignTaxTotal
    private  BigDecimal orimnyRevenueNotaxTotalSaved   ;//	原始币种累计收入-不含税	orimnyRevenueNotaxTotalSaved
    private  BigDecimal localmnySignCurrentSaved   ;//	本位币当期签约-含税	localmnySignCurrentSaved
    private  BigDecimal orimnySignNotaxCurrent   ;//	原始币种当期签约-不含税	orimnySignNotaxCurrent
    private  BigDecimal localmnySignNotaxTotal   ;//	本位币累计签约-不含税	localmnySignNotaxTotal
    private  BigDecimal settlementQuantityTotalSaved   ;//	结算数量_累计	settlementQuantityTotalSaved
    private  BigDecimal localmnySettlementCurrentSaved   ;//	本位币当期结算	localmnySettlementCurrentSaved
    private  BigDecimal orimnySignCurrent   ;//	原始币种-当期签约-含税	orimnySignCurrent
    private  BigDecimal localmnyRevenueTotalSaved   ;//	本位币累计收入	localmnyRevenueTotalSaved
    private  BigDecimal orimnyCollectionNotaxCurrent   ;//	原始币种当期回款-不含税	orimnyCollectionNotaxCurrent
    private  BigDecimal signQuantityTotalSaved   ;//	签约数量_截至当期	signQuantityTotalSaved
    private  BigDecimal orimnyRevenueCurrentSaved   ;//	原始币种当期收入-含税	orimnyRevenueCurrentSaved
    private  BigDecimal localmnySignNotaxCurrentSaved   ;//	本位币当期签约-不含税	localmnySignNotaxCurrentSaved
    private  BigDecimal orimnyRevenueNotaxCurrentSaved   ;//	原始币种当期收入-不含税	orimnyRevenueNotaxCurrentSaved
    private  BigDecimal orimnyRevenueTaxCurrentSaved   ;//	原始币种当期收入-税额	orimnyRevenueTaxCurrentSaved

    public  void setOrimnyDeferrevenueTaxCurrent(final BigDecimal orimnyDeferrevenueTaxCurrent) {
        this.orimnyDeferrevenueTaxCurrent = orimnyDeferrevenueTaxCurrent;
    }
    public  void setOrimnyDeferrevenueNotaxCurrent(final BigDecimal orimnyDeferrevenueNotaxCurrent) {
        this.orimnyDeferrevenueNotaxCurrent = orimnyDeferrevenueNotaxCurrent;
    }
    public  void setLocalmnyDeferrevenueNotaxCurrent(final BigDecimal localmnyDeferrevenueNotaxCurrent) {
        this.localmnyDeferrevenueNotaxCurrent = localmnyDeferrevenueNotaxCurrent;
    }
    public  void setLocalmnyDeferrevenueCurrent(final BigDecimal localmnyDeferrevenueCurrent) {
        this.localmnyDeferrevenueCurrent = localmnyDeferrevenueCurrent;
    }
    public  void setLocalmnyDeferrevenueTotal(final BigDecimal localmnyDeferrevenueTotal) {
        this.localmnyDeferrevenueTotal = localmnyDeferrevenueTotal;
    }
    public  void setLocalmnyDeferrevenueTaxCurrent(final BigDecimal localmnyDeferrevenueTaxCurrent) {
        this.localmnyDeferrevenueTaxCurrent = localmnyDeferrevenueTaxCurrent;
    }
    public  void setLocalmnyDeferrevenueNotaxTotal(final BigDecimal localmnyDeferrevenueNotaxTotal) {
        this.localmnyDeferrevenueNotaxTotal = localmnyDeferrevenueNotaxTotal;
    }
    public  void setSettlementQuantityCurrent(final BigDecimal settlementQuantityCurrent) {
        this.settlementQuantityCurrent = settlementQuantityCurrent;
    }
    public  void setOrimnySettlementNotaxCurrent(final BigDecimal orimnySettlementNotaxCurrent) {
        this.orimnySettlementNotaxCurrent = orimnySettlementNotaxCurrent;
    }
    public  void setOrimnySettlementCurrent(final BigDecimal orimnySettlementCurrent) {
        this.orimnySettlementCurrent = orimnySettlementCurrent;
    }
    public  void setOrimnySettlementTaxCurrent(final BigDecimal orimnySettlementTaxCurrent) {
        this.orimnySettlementTaxCurrent = orimnySettlementTaxCurrent;
    }
    public  void setLocalmnySettlementNotaxCurrent(final BigDecimal localmnySettlementNotaxCurrent) {
        this.localmnySettlementNotaxCurrent = localmnySettlementNotaxCurrent;
    }
    public  void setLocalmnySettlementCurrent(final BigDecimal localmnySettlementCurrent) {
        this.localmnySettlementCurrent = localmnySettlementCurrent;
    }
    public  void setLocalmnySettlementTaxCurrent(final BigDecimal localmnySettlementTaxCurrent) {
        this.localmnySettlementTaxCurrent = localmnySettlementTaxCurrent;
    }
    public  void setSettlementQuantityTotal(final BigDecimal settlementQuantityTotal) {
        this.settlementQuantityTotal = settlementQuantityTotal;
    }
    public  void setOrimnySettlementNotaxTotal(final BigDecimal orimnySettlementNotaxTotal) {
        this.orimnySettlementNotaxTotal = orimnySettlementNotaxTotal;
    }
    public  void setOrimnySettlementTotal(final BigDecimal orimnySettlementTotal) {
        this.orimnySettlementTotal = orimnySettlementTotal;
    }
    public  void setOrimnySettlementTaxTotal(final BigDecimal orimnySettlementTaxTotal) {
        this.orimnySettlementTaxTotal = orimnySettlementTaxTotal;
    }
    public  void setLocalmnySettlementNotaxTotal(final BigDecimal localmnySettlementNotaxTotal) {
        this.localmnySettlementNotaxTotal = localmnySettlementNotaxTotal;
    }
    public  void setLocalmnySettlementTotal(final BigDecimal localmnySettlementTotal) {
        this.localmnySettlementTotal = localmnySettlementTotal;
    }
    public  void setLocalmnySettlementTaxTotal(final BigDecimal localmnySettlementTaxTotal) {
        this.localmnySettlementTaxTotal = localmnySettlementTaxTotal;
    }
    public  void setLocalmnyScheduleNotaxCurrent(final BigDecimal localmnyScheduleNotaxCurrent) {
        this.localmnyScheduleNotaxCurrent = localmnyScheduleNotaxCurrent;
    }
    public  void setLocalmnyScheduleTaxTotal(final BigDecimal localmnyScheduleTaxTotal) {
        this.localmnyScheduleTaxTotal = localmnyScheduleTaxTotal;
    }
    public  void setOrimnyScheduleNotaxCurrent(final BigDecimal orimnyScheduleNotaxCurrent) {
        this.orimnyScheduleNotaxCurrent = orimnyScheduleNotaxCurrent;
    }
    public  void setLocalmnyScheduleTaxCurrent(final BigDecimal localmnyScheduleTaxCurrent) {
        this.localmnyScheduleTaxCurrent = localmnyScheduleTaxCurrent;
    }
    public  void setLocalmnyScheduleNotaxTotal(final BigDecimal localmnyScheduleNotaxTotal) {
        this.localmnyScheduleNotaxTotal = localmnyScheduleNotaxTotal;
    }
    public  void setLocalmnyScheduleCurrent(final BigDecimal localmnyScheduleCurrent) {
        this.localmnyScheduleCurrent = localmnyScheduleCurrent;
    }
    public  void setOrimnyScheduleCurrent(final BigDecimal orimnyScheduleCurrent) {
        this.orimnyScheduleCurrent = orimnyScheduleCurrent;
    }
    public  void setLocalmnyScheduleTotal(final BigDecimal localmnyScheduleTotal) {
        this.localmnyScheduleTotal = localmnyScheduleTotal;
    }
    public  void setOrimnyScheduleNotaxTotal(final BigDecimal orimnyScheduleNotaxTotal) {
        this.orimnyScheduleNotaxTotal = orimnyScheduleNotaxTotal;
    }
    public  void setOrimnyScheduleTaxCurrent(final BigDecimal orimnyScheduleTaxCurrent) {
        this.orimnyScheduleTaxCurrent = orimnyScheduleTaxCurrent;
    }
    public  void setOrimnyScheduleTotal(final BigDecimal orimnyScheduleTotal) {
        this.orimnyScheduleTotal = orimnyScheduleTotal;
    }
    public  void setOrimnyScheduleTaxTotal(final BigDecimal orimnyScheduleTaxTotal) {
        this.orimnyScheduleTaxTotal = orimnyScheduleTaxTotal;
    }
    public  void setOrimnySettlementCurrentSaved(final BigDecimal orimnySettlementCurrentSaved) {
        this.orimnySettlementCurrentSaved = orimnySettlementCurrentSaved;
    }
    public  void setLocalmnyCollectionTotalSaved(final BigDecimal localmnyCollectionTotalSaved) {
        this.localmnyCollectionTotalSaved = localmnyCollectionTotalSaved;
    }
    public  void setLocalmnySettlementTotalSaved(final BigDecimal localmnySettlementTotalSaved) {
        this.localmnySettlementTotalSaved = localmnySettlementTotalSaved;
    }
    public  void setLocalmnyCollectionCurrentSaved(final BigDecimal localmnyCollectionCurrentSaved) {
        this.localmnyCollectionCurrentSaved = localmnyCollectionCurrentSaved;
    }
    public  void setLocalmnySignTotal(final BigDecimal localmnySignTotal) {
        this.localmnySignTotal = localmnySignTotal;
    }
    public  void setLocalmnyRevenueTaxCurrentSaved(final BigDecimal localmnyRevenueTaxCurrentSaved) {
        this.localmnyRevenueTaxCurrentSaved = localmnyRevenueTaxCurrentSaved;
    }
    public  void setLocalmnyRevenueCurrentSaved(final BigDecimal localmnyRevenueCurrentSaved) {
        this.localmnyRevenueCurrentSaved = localmnyRevenueCurrentSaved;
    }
    public  void setOrimnySignTotal(final BigDecimal orimnySignTotal) {
        this.orimnySignTotal = orimnySignTotal;
    }
    public  void setOrimnyCollectionTotalSaved(final BigDecimal orimnyCollectionTotalSaved) {
        this.orimnyCollectionTotalSaved = orimnyCollectionTotalSaved;
    }
    public  void setOrimnyRevenueTaxTotalSaved(final BigDecimal orimnyRevenueTaxTotalSaved) {
        this.orimnyRevenueTaxTotalSaved = orimnyRevenueTaxTotalSaved;
    }
    public  void setLocalmnyRevenueTaxTotalSaved(final BigDecimal localmnyRevenueTaxTotalSaved) {
        this.localmnyRevenueTaxTotalSaved = localmnyRevenueTaxTotalSaved;
    }
    public  void setLocalmnySignNotaxCurrent(final BigDecimal localmnySignNotaxCurrent) {
        this.localmnySignNotaxCurrent = localmnySignNotaxCurrent;
    }
    public  void setSignQuantityCurrent(final BigDecimal signQuantityCurrent) {
        this.signQuantityCurrent = signQuantityCurrent;
    }
    public  void setLocalmnyRevenueNotaxCurrentSaved(final BigDecimal localmnyRevenueNotaxCurrentSaved) {
        this.localmnyRevenueNotaxCurrentSaved = localmnyRevenueNotaxCurrentSaved;
    }
    public  void setSignQuantityCurrentSaved(final BigDecimal signQuantityCurrentSaved) {
        this.signQuantityCurrentSaved = signQuantityCurrentSaved;
    }
    public  void setOrimnySignTaxCurrent(final BigDecimal orimnySignTaxCurrent) {
        this.orimnySignTaxCurrent = orimnySignTaxCurrent;
    }
    public  void setSettlementQuantityCurrentSaved(final BigDecimal settlementQuantityCurrentSaved) {
        this.settlementQuantityCurrentSaved = settlementQuantityCurrentSaved;
    }
    public  void setOrimnyCollectionTaxCurrent(final BigDecimal orimnyCollectionTaxCurrent) {
        this.orimnyCollectionTaxCurrent = orimnyCollectionTaxCurrent;
    }
    public  void setOrimnySettlementTotalSaved(final BigDecimal orimnySettlementTotalSaved) {
        this.orimnySettlementTotalSaved = orimnySettlementTotalSaved;
    }
    public  void setOrimnySignTotalSaved(final BigDecimal orimnySignTotalSaved) {
        this.orimnySignTotalSaved = orimnySignTotalSaved;
    }
    public  void setOrimnyCollectionCurrentSaved(final BigDecimal orimnyCollectionCurrentSaved) {
        this.orimnyCollectionCurrentSaved = orimnyCollectionCurrentSaved;
    }
    public  void setSignQuantityTotal(final BigDecimal signQuantityTotal) {
        this.signQuantityTotal = signQuantityTotal;
    }
    public  void setOrimnySignNotaxTotal(final BigDecimal orimnySignNotaxTotal) {
        this.orimnySignNotaxTotal = orimnySignNotaxTotal;
    }
    public  void setLocalmnySignCurrent(final BigDecimal localmnySignCurrent) {
        this.localmnySignCurrent = localmnySignCurrent;
    }
    public  void setOrimnyRevenueTotalSaved(final BigDecimal orimnyRevenueTotalSaved) {
        this.orimnyRevenueTotalSaved = orimnyRevenueTotalSaved;
    }
    public  void setLocalmnySignTaxTotal(final BigDecimal localmnySignTaxTotal) {
        this.localmnySignTaxTotal = localmnySignTaxTotal;
    }
    public  void setOrimnyCollectionCurrent(final BigDecimal orimnyCollectionCurrent) {
        this.orimnyCollectionCurrent = orimnyCollectionCurrent;
    }
    public  void setLocalmnyRevenueNotaxTotalSaved(final BigDecimal localmnyRevenueNotaxTotalSaved) {
        this.localmnyRevenueNotaxTotalSaved = localmnyRevenueNotaxTotalSaved;
    }
    public  void setLocalmnySignTotalSaved(final BigDecimal localmnySignTotalSaved) {
        this.localmnySignTotalSaved = localmnySignTotalSaved;
    }
    public  void setOrimnySignCurrentSaved(final BigDecimal orimnySignCurrentSaved) {
        this.orimnySignCurrentSaved = orimnySignCurrentSaved;
    }
    public  void setLocalmnySignTaxCurrent(final BigDecimal localmnySignTaxCurrent) {
        this.localmnySignTaxCurrent = localmnySignTaxCurrent;
    }
    public  void setOrimnySignTaxTotal(final BigDecimal orimnySignTaxTotal) {
        this.orimnySignTaxTotal = orimnySignTaxTotal;
    }
    public  void setOrimnyRevenueNotaxTotalSaved(final BigDecimal orimnyRevenueNotaxTotalSaved) {
        this.orimnyRevenueNotaxTotalSaved = orimnyRevenueNotaxTotalSaved;
    }
    public  void setLocalmnySignCurrentSaved(final BigDecimal localmnySignCurrentSaved) {
        this.localmnySignCurrentSaved = localmnySignCurrentSaved;
    }
    public  void setOrimnySignNotaxCurrent(final BigDecimal orimnySignNotaxCurrent) {
        this.orimnySignNotaxCurrent = orimnySignNotaxCurrent;
    }
    public  void setLocalmnySignNotaxTotal(final BigDecimal localmnySignNotaxTotal) {
        this.localmnySignNotaxTotal = localmnySignNotaxTotal;
    }
    public  void setSettlementQuantityTotalSaved(final BigDecimal settlementQuantityTotalSaved) {
        this.settlementQuantityTotalSaved = settlementQuantityTotalSaved;
    }
    public  void setLocalmnySettlementCurrentSaved(final BigDecimal localmnySettlementCurrentSaved) {
        this.localmnySettlementCurrentSaved = localmnySettlementCurrentSaved;
    }
    public  void setOrimnySignCurrent(final BigDecimal orimnySignCurrent) {
        this.orimnySignCurrent = orimnySignCurrent;
    }
    public  void setLocalmnyRevenueTotalSaved(final BigDecimal localmnyRevenueTotalSaved) {
        this.localmnyRevenueTotalSaved = localmnyRevenueTotalSaved;
    }
    public  void setOrimnyCollectionNotaxCurrent(final BigDecimal orimnyCollectionNotaxCurrent) {
        this.orimnyCollectionNotaxCurrent = orimnyCollectionNotaxCurrent;
    }
    public  void setSignQuantityTotalSaved(final BigDecimal signQuantityTotalSaved) {
        this.signQuantityTotalSaved = signQuantityTotalSaved;
    }
    public  void setOrimnyRevenueCurrentSaved(final BigDecimal orimnyRevenueCurrentSaved) {
        this.orimnyRevenueCurrentSaved = orimnyRevenueCurrentSaved;
    }
    public  void setLocalmnySignNotaxCurrentSaved(final BigDecimal localmnySignNotaxCurrentSaved) {
        this.localmnySignNotaxCurrentSaved = localmnySignNotaxCurrentSaved;
    }
    public  void setOrimnyRevenueNotaxCurrentSaved(final BigDecimal orimnyRevenueNotaxCurrentSaved) {
        this.orimnyRevenueNotaxCurrentSaved = orimnyRevenueNotaxCurrentSaved;
    }
    public  void setOrimnyRevenueTaxCurrentSaved(final BigDecimal orimnyRevenueTaxCurrentSaved) {
        this.orimnyRevenueTaxCurrentSaved = orimnyRevenueTaxCurrentSaved;
    }
    @JsonProperty("_status")
    public  void setStatus(final String status) {
        this.status = status;
    }

    @JsonProperty("_status")
    private String status;
}
