/*
 * Holds one plan row's amounts, ratio, settlement, period and date values as plain fields for
 * Jackson to bind. Lombok's @Data generates the accessors, equals, hashCode and toString, so the
 * class has no logic of its own.
 */
package com.syrizo.scrm.common.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.math.BigDecimal;

/**
 * Generated equals and hashCode cover every field, so two rows with identical values compare
 * equal.
 */
@Data
public class RclReceiptPlan {
   private Integer rowNo;
   private Integer issueNo;
   private String financeName;
   private BigDecimal ratio;
   private BigDecimal oriAmount;
   private BigDecimal oriReceiveAmount;
   private String settleModeId;
   private String settleModeCode;
   private String startTimeId;
   private String startDate;
   private BigDecimal deloyDays;

   private BigDecimal deloyMonth;

   private BigDecimal accountPeriod;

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
    * Primitive flags read as false when the JSON omits them, while the wrapper and String fields
    * stay null.
    */
   private boolean blnRetentionAmountFlag;
   private boolean blnAdvancedPaymentFlag;
   private String effectiveDate;
   private String dueDate;
   private String paymentType;
   private String paymentTypeCode;

   /**
    * Jackson reads and writes this field under the JSON key _status rather than under its Java
    * name.
    */
   @JsonProperty("_status")
   private String status;
   private boolean blnDiscountIncluded;
   private String collectionStartDate;
   private String collectionEndDate;
   private Double oriNoTaxAmount;
   private Double taxAmount;
}
