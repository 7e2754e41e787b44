/* Stand-in for the WeChat mini-shop SDK (outside code): legal person id card. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import lombok.Data;

@Data
public class IdCardInfo {
    private Integer type;
    private PicFile portraitPicFile;
    private PicFile nationPicFile;
    private String idCardName;
    private String idCardNumber;
    private String startDate;
    private String endDate;
}
