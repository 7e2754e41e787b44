/*
 * Maps the JSON reply of a call that creates or updates a collection bill onto Java objects via
 * Jackson, with Lombok's @Data generating the accessors, equals, hashCode and toString. Binding
 * goes outer-in: an envelope carrying code and message, then CollectionData for the bill header,
 * then one BodyItem per entry of the bodyItem array. Each JSON key is bound by an explicit
 * @JsonProperty name, so a Java field can be renamed freely but the annotation string must match
 * the reply exactly, including case. Date and time fields are parsed with fixed @JsonFormat
 * patterns, so any other layout in the reply fails the whole deserialization rather than one
 * field.
 */
package com.syrizo.scrm.common.service.dto.resp;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 新增/修改收款单接口响应对象
 */
@Data
public class CollectionSaveResponse {

    /**
     * Envelope-level result code, bound from the top-level key; it is a separate field from
     * CollectionData.code, which holds the bill's own code.
     */
    @JsonProperty("code")
    private String code;

    @JsonProperty("message")
    private String message;

    /**
     * Stays null when the reply has no data key or sends null there, so read code and message
     * before touching the bill.
     */
    @JsonProperty("data")
    private CollectionData data;

    /**
     * 收款单数据对象
     */
    @Data
    public static class CollectionData {

        /**
         * Plain string taken as sent; nothing here checks or interprets its value.
         */
        @JsonProperty("busiObj")
        private String busiObj;

        @JsonProperty("id")
        private String id;

        @JsonProperty("code")
        private String code;

        /**
         * The bill date is day-only, read with the date-only pattern into a LocalDate. The same applies
         * to exchangeRateDate and expireDate, while createTime and pubts carry a time part.
         */
        @JsonProperty("billDate")
        @JsonFormat(pattern = "yyyy-MM-dd")
        private LocalDate billDate;

        @JsonProperty("billType")
        private String billType;

        @JsonProperty("fullName")
        private String fullName;

        @JsonProperty("org")
        private String org;

        @JsonProperty("orgCode")
        private String orgCode;

        @JsonProperty("financeOrg")
        private String financeOrg;

        @JsonProperty("financeOrgCode")
        private String financeOrgCode;

        @JsonProperty("treasuryOrg")
        private String treasuryOrg;

        /**
         * Bound as a Long while customerCode is a String, so the reply must send a value Jackson
         * can turn into a whole number here, or binding stops with an error.
         */
        @JsonProperty("customer")
        private Long customer;

        @JsonProperty("customerCode")
        private String customerCode;

        /**
         * Amounts use BigDecimal so decimal digits from the JSON are kept exactly instead of being
         * rounded as a double would be; the ori and local pairs are bound independently and
         * nothing here checks that they agree with exchangeRate.
         */
        @JsonProperty("oriTaxIncludedAmount")
        private BigDecimal oriTaxIncludedAmount;

        @JsonProperty("oriTaxExcludedAmount")
        private BigDecimal oriTaxExcludedAmount;

        @JsonProperty("localTaxIncludedAmount")
        private BigDecimal localTaxIncludedAmount;

        @JsonProperty("localTaxExcludedAmount")
        private BigDecimal localTaxExcludedAmount;

        @JsonProperty("oriOccupyAmount")
        private BigDecimal oriOccupyAmount;

        @JsonProperty("oriCurrency")
        private String oriCurrency;

        @JsonProperty("oriCurrencyCode")
        private String oriCurrencyCode;

        @JsonProperty("orgCurrency")
        private String orgCurrency;

        /**
         * Also a BigDecimal; exchangeRateOps below is a separate key and no relation between the
         * two is computed in this class.
         */
        @JsonProperty("exchangeRate")
        private BigDecimal exchangeRate;

        @JsonProperty("exchangeRateDate")
        @JsonFormat(pattern = "yyyy-MM-dd")
        private LocalDate exchangeRateDate;

        @JsonProperty("exchangeRateType")
        private String exchangeRateType;

        @JsonProperty("exchangeRateTypeCode")
        private String exchangeRateTypeCode;

        @JsonProperty("exchangeRateOps")
        private BigDecimal exchangeRateOps;

        @JsonProperty("bustype")
        private String bustype;

        @JsonProperty("bustypeCode")
        private String bustypeCode;

        @JsonProperty("businessType")
        private String businessType;

        @JsonProperty("sourceCode")
        private String sourceCode;

        @JsonProperty("bizFlowMakeBillCode")
        private String bizFlowMakeBillCode;

        @JsonProperty("settleMode")
        private Long settleMode;

        @JsonProperty("settleModeCode")
        private String settleModeCode;

        @JsonProperty("srcApp")
        private String srcApp;

        @JsonProperty("srcSystem")
        private String srcSystem;

        @JsonProperty("srcBillId")
        private String srcBillId;

        @JsonProperty("srcBillType")
        private String srcBillType;

        @JsonProperty("sourceId")
        private String sourceId;

        /**
         * The JSON key is "_status" with a leading underscore and arrives as a number, while the
         * plain "status" key below arrives as a string, so the two keys land in differently named
         * fields and can both be present at once.
         */
        @JsonProperty("_status")
        private Integer status;

        /**
         * Named statusStr only to avoid clashing with the numeric status field; the wire name
         * stays "status".
         */
        @JsonProperty("status")
        private String statusStr;

        @JsonProperty("settleState")
        private String settleState;

        @JsonProperty("writeOffState")
        private String writeOffState;

        @JsonProperty("blnWriteOff")
        private Boolean blnWriteOff;

        @JsonProperty("postStatus")
        private String postStatus;

        @JsonProperty("effectState")
        private String effectState;

        @JsonProperty("eeacStatus")
        private String eeacStatus;

        /**
         * Jackson matches names case-sensitively by default, so "verifyState" and "verifystate"
         * are two distinct keys bound to two fields; a reply may fill either, both or neither, and
         * they are not reconciled here.
         */
        @JsonProperty("verifyState")
        private Integer verifyState;

        @JsonProperty("verifystate")
        private Integer verifystate;

        @JsonProperty("dtcStatus")
        private Integer dtcStatus;

        @JsonProperty("creator")
        private String creator;

        @JsonProperty("creator_userName")
        private String creatorUserName;

        /**
         * Needs the exact layout year-month-day, a space, then hours, minutes and seconds; a value
         * with a T separator, fractional seconds or a zone offset does not match and
         * deserialization throws.
         */
        @JsonProperty("createTime")
        @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
        private LocalDateTime createTime;

        @JsonProperty("pubts")
        @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
        private LocalDateTime pubts;

        @JsonProperty("objectType")
        private String objectType;

        @JsonProperty("metaFullName")
        private String metaFullName;

        /**
         * The reply key starts with a lowercase y and is kept as is.
         */
        @JsonProperty("ytenantId")
        private String ytenantId;

        @JsonProperty("shop")
        private String shop;

        @JsonProperty("cBillNo")
        private String cBillNo;

        @JsonProperty("settleSubmitType")
        private String settleSubmitType;

        @JsonProperty("dr")
        private Integer dr;

        @JsonProperty("dtcGtxId")
        private String dtcGtxId;

        /**
         * Null when the key is absent and empty when the reply sends an empty array, so both cases
         * need handling before iterating.
         */
        @JsonProperty("skipErrorMessage")
        private List<String> skipErrorMessage;

        /**
         * Row list of the bill; like skipErrorMessage it is null if the key is missing, and the
         * order of elements follows the JSON array.
         */
        @JsonProperty("bodyItem")
        private List<BodyItem> bodyItem;

        /**
         * 收款单表体项对象
         */
        @Data
        public static class BodyItem {

            @JsonProperty("id")
            private String id;

            @JsonProperty("headerId")
            private String headerId;

            /**
             * Boxed Integer, so a row without rowNo yields null rather than zero.
             */
            @JsonProperty("rowNo")
            private Integer rowNo;

            /**
             * Per-row amounts carry the same key names as the header totals but are separate
             * fields; this class does no summing or cross-check between rows and header.
             */
            @JsonProperty("oriTaxIncludedAmount")
            private BigDecimal oriTaxIncludedAmount;

            @JsonProperty("oriTaxExcludedAmount")
            private BigDecimal oriTaxExcludedAmount;

            @JsonProperty("oriTaxAmount")
            private BigDecimal oriTaxAmount;

            @JsonProperty("localTaxIncludedAmount")
            private BigDecimal localTaxIncludedAmount;

            @JsonProperty("localTaxExcludedAmount")
            private BigDecimal localTaxExcludedAmount;

            @JsonProperty("localTaxAmount")
            private BigDecimal localTaxAmount;

            @JsonProperty("oriOccupyAmount")
            private BigDecimal oriOccupyAmount;

            @JsonProperty("verifyAmount")
            private BigDecimal verifyAmount;

            @JsonProperty("srcBillId")
            private String srcBillId;

            @JsonProperty("srcBillRowId")
            private String srcBillRowId;

            @JsonProperty("srcBillType")
            private String srcBillType;

            @JsonProperty("srcBillNo")
            private String srcBillNo;

            @JsonProperty("srcOrderId")
            private String srcOrderId;

            @JsonProperty("srcOrderRowId")
            private String srcOrderRowId;

            @JsonProperty("srcOrderType")
            private String srcOrderType;

            @JsonProperty("srcExeDetailId")
            private String srcExeDetailId;

            @JsonProperty("sourceId")
            private String sourceId;

            @JsonProperty("sourceChildId")
            private String sourceChildId;

            @JsonProperty("material")
            private Long material;

            @JsonProperty("materialCode")
            private String materialCode;

            @JsonProperty("customer")
            private Long customer;

            /**
             * Typed as Object, so Jackson binds whatever JSON shape arrives: a string, a number, a
             * Map for an object, a List for an array, or null; callers must check the runtime type
             * before casting.
             */
            @JsonProperty("customerBankAccount")
            private Object customerBankAccount;

            @JsonProperty("customerBankAccountNo")
            private Object customerBankAccountNo;

            @JsonProperty("customerBankAccountName")
            private Object customerBankAccountName;

            @JsonProperty("quickTypeCode")
            private String quickTypeCode;

            @JsonProperty("quickType")
            private Long quickType;

            @JsonProperty("bizFlowMakeBillCode")
            private String bizFlowMakeBillCode;

            @JsonProperty("settleMode")
            private Long settleMode;

            @JsonProperty("businessType")
            private String businessType;

            @JsonProperty("oriCurrency")
            private String oriCurrency;

            @JsonProperty("orgCurrency")
            private String orgCurrency;

            @JsonProperty("verifyCurrency")
            private String verifyCurrency;

            @JsonProperty("exchangeRate")
            private BigDecimal exchangeRate;

            /**
             * Bound from its own "rate" key, next to exchangeRate and exchangeRateOps, with no
             * conversion between them.
             */
            @JsonProperty("rate")
            private BigDecimal rate;

            @JsonProperty("exchangeRateOps")
            private BigDecimal exchangeRateOps;

            @JsonProperty("exchangeRateDate")
            @JsonFormat(pattern = "yyyy-MM-dd")
            private LocalDate exchangeRateDate;

            @JsonProperty("exchangeRateType")
            private String exchangeRateType;

            /**
             * Same numeric "_status" key as on the header, bound per row.
             */
            @JsonProperty("_status")
            private Integer status;

            @JsonProperty("settleState")
            private String settleState;

            @JsonProperty("blnSettlePatch")
            private Boolean blnSettlePatch;

            @JsonProperty("dtcStatus")
            private Integer dtcStatus;

            /**
             * Same case-sensitive pair as on the header: "verifyState" and "verifystate" bind to
             * separate fields.
             */
            @JsonProperty("verifyState")
            private Integer verifyState;

            @JsonProperty("verifystate")
            private Integer verifystate;

            @JsonProperty("eeacStatus")
            private String eeacStatus;

            /**
             * Date-only pattern, so a value that also carries a time part fails to parse.
             */
            @JsonProperty("expireDate")
            @JsonFormat(pattern = "yyyy-MM-dd")
            private LocalDate expireDate;

            @JsonProperty("createTime")
            @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
            private LocalDateTime createTime;

            /**
             * Same seconds-precision pattern as createTime; any other layout throws.
             */
            @JsonProperty("pubts")
            @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
            private LocalDateTime pubts;

            @JsonProperty("creator")
            private String creator;

            @JsonProperty("objectType")
            private String objectType;

            @JsonProperty("metaFullName")
            private String metaFullName;

            @JsonProperty("fullName")
            private String fullName;

            @JsonProperty("ytenantId")
            private String ytenantId;

            @JsonProperty("shop")
            private String shop;

            @JsonProperty("org")
            private String org;

            /**
             * Also untyped Object, with the same runtime-type check needed as the customer bank
             * account fields.
             */
            @JsonProperty("objectBankAccountNo")
            private Object objectBankAccountNo;

            @JsonProperty("dr")
            private Integer dr;

            /**
             * Last row field; the row class ends here, and every BodyItem field is either a
             * wrapper type or an object, so any key missing from the JSON leaves that field null.
             */
            @JsonProperty("dtcGtxId")
            private String dtcGtxId;
        }
    }
}
