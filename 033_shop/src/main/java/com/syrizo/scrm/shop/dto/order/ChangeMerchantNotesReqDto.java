/*
 * Request to change an order's merchant notes; validate throws IllegalArgumentException when
 * orderId is blank or the notes are too long.
 */
package com.syrizo.scrm.shop.dto.order;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ChangeMerchantNotesReqDto {

    private String orderId;

    private String merchantNotes;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(orderId), "orderId不能为空");
        // Blank or null notes skip the length limit and pass, while 201 characters fails.
        if (StringUtils.isNotBlank(merchantNotes)) {
            Preconditions.checkArgument(merchantNotes.length() <= 200, "订单备注不能超过200个字符");
        }
    }
}
