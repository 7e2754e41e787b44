/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the mini-shop account information, over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import cn.mirevo.scrm.weixin.sdk.api.WxApiClient;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.ShopInfoResp;
import java.util.Collections;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WxShopAPI {

    @Autowired
    private WxApiClient client;

    public ShopInfoResp getShopInfo(String accessToken) {
        return client.post("/shop/account/get_info", Collections.singletonMap("access_token", accessToken), null, ShopInfoResp.class);
    }
}
