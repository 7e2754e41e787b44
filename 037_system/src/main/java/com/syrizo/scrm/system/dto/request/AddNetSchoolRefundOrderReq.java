/*
 * Carries a refund order request: Jackson maps snake_case JSON keys onto the fields, and Lombok
 * generates accessors, toString, equals and hashCode.
 */
package com.syrizo.scrm.system.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AddNetSchoolRefundOrderReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The JSON key is scrm_order_number, not orderNo.
     */
    @JsonProperty("scrm_order_number")
    private String orderNo;

    @JsonProperty("refund_number")
    private String refundNo;

    @JsonProperty("refund_amount")
    private Long refundAmount;

    @JsonProperty("refund_at")
    private Long refundAt;

    @JsonProperty("refund_type")
    private Long refundType;

    @JsonProperty("refund_remark")
    private String refundRemark;

    private String reason;

    @JsonProperty("scrm_admin_id")
    private Integer scrmAdminId;

}
