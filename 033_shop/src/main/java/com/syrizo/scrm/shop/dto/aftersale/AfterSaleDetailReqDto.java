/*
 * Request naming one after-sale order; validate() rejects only a null id, so an empty string
 * passes.
 */
package com.syrizo.scrm.shop.dto.aftersale;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class AfterSaleDetailReqDto {
    private String afterSaleOrderId;

    public void validate() {
        Preconditions.checkArgument(afterSaleOrderId != null, "afterSaleOrderId不能为空");
    }
}
