/*
 * Request for one order's detail; validate rejects a null, empty or whitespace orderId with
 * IllegalArgumentException.
 */
package com.syrizo.scrm.shop.dto.order;

import com.google.common.base.Preconditions;
import org.apache.commons.lang3.StringUtils;
import lombok.Data;

/**
 * 订单详情请求
 */
@Data
public class OrderDetailReqDto {
    private String orderId;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(orderId), "orderId不能为空");
    }
}
