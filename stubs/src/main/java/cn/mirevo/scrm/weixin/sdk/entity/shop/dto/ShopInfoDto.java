/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the ShopInfoDto data object. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import lombok.Data;

@Data
public class ShopInfoDto {
    private String logo;
    private String storeName;
    private Integer type;
}
