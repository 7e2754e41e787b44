/* Stand-in for the WeChat mini-shop SDK (outside code): business licence of a shop subject. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import lombok.Data;

@Data
public class BusiLicense {
    private Integer licenseType;
    private PicFile picFile;
    private String registrationNum;
    private String merchantName;
    private String legalRepresentative;
    private String startDate;
    private String endDate;
}
