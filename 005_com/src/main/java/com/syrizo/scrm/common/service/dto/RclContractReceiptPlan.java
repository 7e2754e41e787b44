/*
 * Holds one receipt plan row of a contract as a plain Jackson-mapped data carrier, with Lombok
 * generating its accessors.
 */
package com.syrizo.scrm.common.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class RclContractReceiptPlan {

    /**
     * Wrapper types such as Integer and Double stay null when a value is not supplied, unlike the
     * primitive boolean flags below.
     */
    private Integer issueNo;
    private String financeName;
    private Double ratio;
    private Double oriAmount;
    private Double oriReceiveAmount;
    private String settleModeId;
    private String settleModeCode;
    private String startTimeId;
    private String startDate;
    private Integer deloyDays;
    private Integer deloyMonth;
    private Integer accountPeriod;

    private String accountPeriodUnitId;
    private String accountComfirmWay;
    private String fixedAccountDate;
    private String fixedAccountDate1;
    private String fixedAccountDate2;
    private String fixedAccountDate3;
    private String fixedAccountDate4;
    private String expireComfirmWay;
    private String fixedExpireDate;
    private String fixedExpireDate1;
    private String fixedExpireDate2;
    private String fixedExpireDate3;
    private String fixedExpireDate4;
    /**
     * Primitive booleans default to false when missing, and Lombok names their getters with an
     * "is" prefix.
     */
    private boolean blnRetentionAmountFlag;
    private boolean blnAdvancedPaymentFlag;
    private String effectiveDate;
    private String dueDate;
    private String paymentType;
    private String paymentTypeCode;
    /**
     * Jackson reads and writes this field under the JSON key "_status".
     */
    @JsonProperty("_status")
    private String status;
    private boolean blnDiscountIncluded;
    private String collectionStartDate;
    private String collectionEndDate;

    private Double oriNoTaxAmount;
    /**
     * Held as text, unlike the Double amounts, so arithmetic needs parsing first.
     */
    private String taxAmount;
}
