/*
 * Defines the JSON request body for saving a product. It is a top-level object whose only field,
 * "data", holds the product, which in turn nests its name and a detail block of unit codes. Lombok
 * generates accessors, equals/hashCode, toString and both constructors, so Jackson can build
 * instances through the no-args constructor and setters.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductIdempotentSaveReq {

    /**
     * Integer fields are boxed, so an absent JSON key stays null rather than becoming zero.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ProductData {
        @JsonProperty("orgCode")
        private String orgCode;

        @JsonProperty("code")
        private String code;

        @JsonProperty("name")
        private ProductName name;

        @JsonProperty("useSku")
        private Integer useSku;

        /**
         * Without an annotation Jackson takes the name from the Lombok getter
         * getAutoGenerateRangeData, so the JSON key is still "autoGenerateRangeData".
         */
        private Boolean autoGenerateRangeData;

        @JsonProperty("manageClassCode")
        private String manageClassCode;

        @JsonProperty("transTypeCode")
        private String transTypeCode;

        @JsonProperty("realProductAttribute")
        private Integer realProductAttribute;

        @JsonProperty("virtualProductAttribute")
        private Integer virtualProductAttribute;

        @JsonProperty("unitUseType")
        private Integer unitUseType;

        @JsonProperty("unitCode")
        private String unitCode;

        @JsonProperty("detail")
        private ProductDetail detail;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ProductName {
        @JsonProperty("simplifiedName")
        private String simplifiedName;
    }

    /**
     * Each unit code is a plain string mapped to the JSON key of the same name, and unset codes
     * stay null.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ProductDetail {
        @JsonProperty("produceUnitCode")
        private String produceUnitCode;

        @JsonProperty("inspectionUnitCode")
        private String inspectionUnitCode;

        @JsonProperty("purchaseUnitCode")
        private String purchaseUnitCode;

        @JsonProperty("purchasePriceUnitCode")
        private String purchasePriceUnitCode;

        @JsonProperty("stockUnitCode")
        private String stockUnitCode;

        @JsonProperty("batchPriceUnitCode")
        private String batchPriceUnitCode;

        @JsonProperty("batchUnitCode")
        private String batchUnitCode;

        @JsonProperty("onlineUnitCode")
        private String onlineUnitCode;

        @JsonProperty("offlineUnitCode")
        private String offlineUnitCode;

        @JsonProperty("requireUnitCode")
        private String requireUnitCode;

        @JsonProperty("demandPlanningUnitCode")
        private String demandPlanningUnitCode;
    }

    /**
     * The whole product sits under this key, so a body is shaped as {"data": {...}}.
     */
    @JsonProperty("data")
    private ProductData data;
}
