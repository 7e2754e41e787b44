/* Stand-in for the WeChat mini-shop SDK (outside code): request to register a shop. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class RegisterShopReq {
    private String wxName;
    private String idCardName;
    private String idCardNumber;
    private Integer apiOpenStoreType;
    private String authPageUrl;
}
