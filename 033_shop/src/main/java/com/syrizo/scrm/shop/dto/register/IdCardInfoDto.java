/*
 * Identity document details: type code, front and back images, name, number and validity dates.
 */
package com.syrizo.scrm.shop.dto.register;

import lombok.Data;

/**
 * Dates stay strings so endDate can hold long_time.
 */
@Data
public class IdCardInfoDto {

    /**证件类型：1-身份证，2-港澳通行证，3-台湾通行证，4-外籍护照*/
    private Integer type;

    /**身份证正面.*/
    private String portraitPicFile;

    /**身份证反面.*/
    private String nationPicFile;

    /**证件姓名.*/
    private String idCardName;

    /**证件号码.*/
    private String idCardNumber;

    /**证件生效时间.*/
    private String startDate;

    /**证件失效时间，如长期有效传：long_time.*/
    private String endDate;
}
