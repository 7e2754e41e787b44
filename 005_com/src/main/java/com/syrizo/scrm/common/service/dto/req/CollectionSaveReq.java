/*
 * Describes a JSON request body that Jackson reads or writes: a top-level "data" object holding
 * header fields plus a "bodyItem" array of line objects. Lombok @Data supplies the accessors
 * Jackson uses, and each @JsonProperty fixes the exact JSON key, so renaming a Java field does not
 * change the wire format.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@Data
public class CollectionSaveReq {
  /**
   * Serialized under the key "data", so every header field sits one level below the JSON root.
   */
  private DataDTO data;

  @Data
  public static class DataDTO {
    /**
     * Without a timezone attribute, Jackson formats and parses this pattern in the ObjectMapper's
     * time zone, UTC by default, so a local wall-clock time can shift by the zone offset.
     */
    @JsonProperty("billDate")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date billDate;
    @JsonProperty("sourceCode")
    private String sourceCode;
    @JsonProperty("objectType")
    private Integer objectType;
    @JsonProperty("exchangeRate")
    private BigDecimal exchangeRate;
    @JsonProperty("exchangeRateDate")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date exchangeRateDate;
    /**
     * The JSON key starts with an underscore, which the getter name alone would not produce, so
     * the explicit property name is required.
     */
    @JsonProperty("_status")
    private String status;
    @JsonProperty("bustypeCode")
    private String bustypeCode;
    @JsonProperty("exchangeRateTypeCode")
    private String exchangeRateTypeCode;
    @JsonProperty("orgCode")
    private String orgCode;
    @JsonProperty("financeOrgCode")
    private String financeOrgCode;
    @JsonProperty("srcApp")
    private String srcApp;
    @JsonProperty("srcBillId")
    private String srcBillId;
    @JsonProperty("sourceId")
    private String sourceId;
    @JsonProperty("bizFlowMakeBillCode")
    private String bizFlowMakeBillCode;
    @JsonProperty("customerCode")
    private String customerCode;
    @JsonProperty("settleModeCode")
    private String settleModeCode;
    @JsonProperty("srcBillType")
    private String srcBillType;
    @JsonProperty("oriCurrencyCode")
    private String oriCurrencyCode;
    /**
     * Each array element maps to BodyItemDTO; if the key is absent, the list stays null rather
     * than empty.
     */
    @JsonProperty("bodyItem")
    private List<BodyItemDTO> bodyItem;

  }

  /**
   * Declared beside DataDTO rather than inside it, and used here as the element type of
   * DataDTO.bodyItem.
   */
  @Data
  public static class BodyItemDTO {

    /**
     * BigDecimal keeps the decimal digits of the JSON number exactly, which a double would not.
     */
    @JsonProperty("oriTaxIncludedAmount")
    private BigDecimal oriTaxIncludedAmount;
    @JsonProperty("_status")
    private String status;
    @JsonProperty("materialCode")
    private String materialCode;
    @JsonProperty("bizFlowMakeBillCode")
    private String bizFlowMakeBillCode;
    @JsonProperty("srcBillId")
    private String srcBillId;
    @JsonProperty("srcBillRowId")
    private String srcBillRowId;
    @JsonProperty("srcExeDetailId")
    private String srcExeDetailId;
    @JsonProperty("sourceId")
    private String sourceId;
    @JsonProperty("sourceChildId")
    private String sourceChildId;
    @JsonProperty("srcBillNo")
    private String srcBillNo;
    @JsonProperty("srcBillType")
    private String srcBillType;
    @JsonProperty("srcOrderRowId")
    private String srcOrderRowId;
    @JsonProperty("srcOrderType")
    private String srcOrderType;
    @JsonProperty("quickTypeCode")
    private String quickTypeCode;
    @JsonProperty("srcOrderId")
    private String srcOrderId;
  }
}
