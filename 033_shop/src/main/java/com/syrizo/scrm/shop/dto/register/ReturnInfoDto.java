/*
 * Contact and address form data: recipient name and phone, postal code, province, city, county,
 * street detail, national code, house number and mail.
 */
package com.syrizo.scrm.shop.dto.register;

import lombok.Data;

/**
 * 退货地址/公司地址（第三步），地址字段与微信地址同名
 */
@Data
public class ReturnInfoDto {
    private String userName;
    private String postalCode;
    private String provinceName;
    private String cityName;
    private String countyName;
    private String detailInfo;
    private String nationalCode;
    private String telNumber;
    private String houseNumber;
    private String mail;
}
