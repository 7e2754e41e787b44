/*
 * Lombok data object holding a customer's address name, phone, province and city.
 */
package com.syrizo.scrm.shop.dto.order;

import lombok.Data;

@Data
public class CustomerInfoDto {

    private String addressUserName;
    private String addressTelNumber;
    private String addressProvinceName;
    private String addressCityName;
}
