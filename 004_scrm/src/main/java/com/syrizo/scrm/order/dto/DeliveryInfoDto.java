/*
 * Delivery details of an order, wrapping its shipping address.
 */
package com.syrizo.scrm.order.dto;

import lombok.Data;

/**
 * 配送信息
 */
@Data
public class DeliveryInfoDto {
    private AddressInfo addressInfo;
}
