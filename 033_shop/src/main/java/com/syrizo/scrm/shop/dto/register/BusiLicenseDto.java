/*
 * Licence form data: a numeric type code, plus the registration number, merchant name, legal
 * representative and validity dates as strings.
 */
package com.syrizo.scrm.shop.dto.register;

import lombok.Data;

/**
 * 营业执照（第二步），picFile 为图片地址
 */
@Data
public class BusiLicenseDto {
    private Integer licenseType;
    private String picFile;
    private String registrationNum;
    private String merchantName;
    private String legalRepresentative;
    private String startDate;
    private String endDate;
}
