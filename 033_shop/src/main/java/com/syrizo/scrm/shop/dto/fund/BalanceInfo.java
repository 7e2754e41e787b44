/*
 * Lombok data object holding available and pending amounts with a subMchId.
 */
package com.syrizo.scrm.shop.dto.fund;

import lombok.Data;

@Data
public class BalanceInfo {

    private Long availableAmount;
    private String pendingAmount;
    private String subMchId;
}
