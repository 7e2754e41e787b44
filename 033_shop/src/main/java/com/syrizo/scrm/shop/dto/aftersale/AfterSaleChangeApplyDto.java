/*
 * Request to act on one after-sale order; validate() accepts only type 1 or 2 with a non-null
 * order id.
 */
package com.syrizo.scrm.shop.dto.aftersale;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class AfterSaleChangeApplyDto {

    private String afterSaleOrderId;
    private Integer type;
    // 拒绝退款的理由
    private String rejectReason;

    public void validate() {
        // The null test comes first, so unboxing type cannot throw.
        Preconditions.checkArgument(type != null && (type == 1 || type == 2), "type为空或不存在");
        Preconditions.checkArgument(afterSaleOrderId != null, "afterSaleOrderId不能为空");
    }
}
