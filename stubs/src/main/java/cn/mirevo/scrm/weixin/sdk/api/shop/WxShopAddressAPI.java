/* Stand-in for the WeChat mini-shop SDK (outside code): the shop's address book, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import cn.mirevo.scrm.weixin.sdk.entity.shop.req.AddressGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.AddressGetResp;

import org.springframework.stereotype.Component;

@Component
public class WxShopAddressAPI extends WxShopBaseAPI {

    /** The shop's addresses (return addresses first as the shop keeps them); an error answer throws. */
    public AddressGetResp getAddress(String accessToken, AddressGetReq req) {
        return post("/product/address/get_list", accessToken, req, AddressGetResp.class);
    }
}
