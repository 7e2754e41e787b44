/*
 * Jackson-bound request body for a revenue contract: the outer object holds one header under the
 * JSON key "data", and the header carries its line rows in rclContractBaseInfoList. Each field's
 * JSON key is fixed by @JsonProperty, so Java names can differ from wire names, as _status maps to
 * status. Lombok @Data generates the getters, setters, equals, hashCode and toString. Dates travel
 * as yyyy-MM-dd text with no time part, and money and rate fields use BigDecimal so decimal
 * amounts are not rounded through floating point.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class RevenueContractReq {
    /**
     * Only field of the wrapper; a request body without the data key deserializes with this left
     * null, so callers must check it before reading the header.
     */
    @JsonProperty("data")
    private RevenueContractReq.PerformanceData data;

    @Data
    public static class PerformanceData {
        @JsonProperty("accentity_code")
        private String accentityCode;
        @JsonProperty("contractType_code")
        private String contractTypeCode;
        @JsonProperty("code")
        private String code;
        @JsonProperty("name")
        private String name;
        @JsonProperty("version")
        private Integer version;
        /**
         * The annotation sets no timezone, so Jackson formats and parses this date in the
         * ObjectMapper's zone, UTC by default; a Date made at local midnight in a zone ahead of
         * UTC prints as the previous day.
         */
        @JsonFormat(pattern = "yyyy-MM-dd")
        @JsonProperty("billDate")
        private java.util.Date billDate;
        @JsonFormat(pattern = "yyyy-MM-dd")
        @JsonProperty("signDate")
        private java.util.Date signDate;
        @JsonProperty("customerCode")
        private String customerCode;
        @JsonProperty("currType_code")
        private String currTypeCode;
        @JsonProperty("orimnyNotax")
        private java.math.BigDecimal orimnyNotax;
        @JsonProperty("orimny")
        private java.math.BigDecimal orimny;
        @JsonProperty("exchangeRateType_code")
        private String exchangeRateTypeCode;
        @JsonFormat(pattern = "yyyy-MM-dd")
        @JsonProperty("exchangeRateDate")
        private java.util.Date exchangeRateDate;
        @JsonProperty("exchangeRate")
        private java.math.BigDecimal exchangeRate;
        @JsonProperty("localmnyNotax")
        private java.math.BigDecimal localmnyNotax;
        @JsonProperty("localmny")
        private java.math.BigDecimal localmny;
        @JsonProperty("localmnyTax")
        private java.math.BigDecimal localmnyTax;
        /**
         * A Boolean wrapper rather than boolean, so an absent key stays null instead of becoming
         * false.
         */
        @JsonProperty("blnStartFlag")
        private java.lang.Boolean blnStartFlag;
        @JsonProperty("extSrcSystem")
        private String extSrcSystem;
        @JsonProperty("extSrcBillCode")
        private String extSrcBillCode;
        /**
         * The wire key begins with an underscore, which this annotation maps onto the plain field
         * name status; each line row uses the same mapping.
         */
        @JsonProperty("_status")
        private String status;
        /**
         * Line rows of the contract; if the key is absent the list stays null rather than empty.
         */
        @JsonProperty("rclContractBaseInfoList")
        private java.util.List<RevenueContractReq.ContractBaseInfo> rclContractBaseInfoList;
    }

    /**
     * One line row, reached only through PerformanceData.rclContractBaseInfoList; it repeats
     * amount and exchange rate fields per row alongside its own material, period and source
     * references.
     */
    @Data
    public static class ContractBaseInfo{
        @JsonProperty("rowNo")
        private java.lang.Integer rowNo;
        @JsonProperty("materialCode")
        private String materialCode;
        @JsonProperty("financeCompFlag")
        private Boolean financeCompFlag;
        @JsonProperty("incomeConfirmRule1_code")
        private String incomeConfirmRule1Code;
        @JsonFormat(pattern = "yyyy-MM-dd")
        @JsonProperty("beginDate")
        private java.util.Date beginDate;
        @JsonFormat(pattern = "yyyy-MM-dd")
        @JsonProperty("endDate")
        private java.util.Date endDate;
        @JsonProperty("quantity")
        private java.math.BigDecimal quantity;
        @JsonProperty("unitCode")
        private String unitCode;
        @JsonProperty("currency_code")
        private String currencyCode;
        @JsonProperty("taxRateEntity_code")
        private String taxRateEntityCode;
        @JsonProperty("orimnyNotax")
        private java.math.BigDecimal orimnyNotax;
        @JsonProperty("orimny")
        private java.math.BigDecimal orimny;
        @JsonProperty("orimnyTax")
        private java.math.BigDecimal orimnyTax;
        /**
         * The wire key here is exchangeRatetype_code with a lowercase t, unlike the header's
         * exchangeRateType_code, so each class keeps its own spelling to bind the incoming value.
         */
        @JsonProperty("exchangeRatetype_code")
        private String exchangeRateTypeCode;
        @JsonFormat(pattern = "yyyy-MM-dd")
        @JsonProperty("exchangeRateDate")
        private java.util.Date exchangeRateDate;
        @JsonProperty("exchangeRate")
        private java.math.BigDecimal exchangeRate;
        @JsonProperty("localmnyNotax")
        private java.math.BigDecimal localmnyNotax;
        @JsonProperty("localmnyTax")
        private java.math.BigDecimal localmnyTax;
        @JsonProperty("localmny")
        private java.math.BigDecimal localmny;
        @JsonProperty("extBeginBillId")
        private String extBeginBillId;
        @JsonProperty("extSrcBillCode")
        private String extSrcBillCode;
        @JsonProperty("extSrcBodyId")
        private String extSrcBodyId;
        @JsonProperty("extBeginBillNo")
        private String extBeginBillNo;
        @JsonProperty("extSrcBillId")
        private String extSrcBillId;
        @JsonProperty("extBeginBodyId")
        private String extBeginBodyId;
        @JsonProperty("extSrcTranstypeCode")
        private String extSrcTransTypeCode;
        @JsonProperty("extBeginBilltypeCode")
        private String extBeginBillTypeCode;
        @JsonProperty("extBeginTranstypeCode")
        private String extBeginTransTypeCode;
        /**
         * Wire key is extSrcSystems, plural, while the header's key is extSrcSystem.
         */
        @JsonProperty("extSrcSystems")
        private String extSrcSystems;
        @JsonProperty("extSrcBilltypeCode")
        private String extSrcBillTypeCode;
        @JsonProperty("beginApportionPeriod_code")
        private String beginApportionPeriodCode;
        /**
         * Integer wrapper, so an omitted value stays null rather than 0.
         */
        @JsonProperty("apportionNum")
        private java.lang.Integer apportionNum;
        @JsonProperty("_status")
        private String status;
    }
}
