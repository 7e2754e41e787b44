/*
 * Holds a pickup address, with Lombok generating accessors, equals, hashCode and toString.
 */
package com.syrizo.scrm.order.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class PickUpAddress {
    @JsonAlias("province_name")
    private String provinceName;

    @JsonAlias("city_name")
    private String cityName;

    @JsonAlias("county_name")
    private String countyName;

    @JsonAlias("detail_info")
    private String detailInfo;

    @JsonAlias("house_number")
    private String houseNumber;

    @JsonAlias("tel_number")
    private String telNumber;
}
