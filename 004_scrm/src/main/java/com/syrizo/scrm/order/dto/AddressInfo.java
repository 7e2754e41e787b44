/*
 * Shipping address: recipient name and phone, then province, city and county each as a name plus a
 * code, then the street detail.
 */
package com.syrizo.scrm.order.dto;

import lombok.Data;

/**
 * 收货地址
 */
@Data
public class AddressInfo {
    private String userName;
    private String telNumber;
    private String provinceName;
    private String provinceCode;
    private String cityName;
    private String cityCode;
    private String countyName;
    private String countyCode;
    private String detailInfo;
}
