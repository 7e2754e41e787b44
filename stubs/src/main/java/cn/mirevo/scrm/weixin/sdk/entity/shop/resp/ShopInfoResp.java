/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the ShopInfoResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.ShopInfoDto;

import lombok.Data;

@Data
public class ShopInfoResp {
    private ShopInfoDto data;
}
