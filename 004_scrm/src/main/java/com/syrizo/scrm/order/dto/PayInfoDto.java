/*
 * Holds an order's payment section: method, prepay and transaction ids, and prepay and pay times.
 * Times stay unparsed Strings, and snake_case JSON keys are accepted.
 */
package com.syrizo.scrm.order.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

@Data
public class PayInfoDto {
    @JsonAlias({"pay_method"})
    private String payMethod;
    @JsonAlias({"prepay_id"})
    private String prepayId;
    @JsonAlias({"transaction_id"})
    private String transactionId;
    @JsonAlias({"prepay_time"})
    private String prepayTime;
    @JsonAlias({"pay_time"})
    private String payTime;
}
