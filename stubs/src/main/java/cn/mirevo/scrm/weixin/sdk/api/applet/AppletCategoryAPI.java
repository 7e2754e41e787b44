/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the mini-program service categories, over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.applet;

import cn.mirevo.scrm.weixin.sdk.api.WxApiClient;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.category.AddCategoryReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.category.GetAllCategoriesResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.category.GetCategoryResp;
import java.util.Collections;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppletCategoryAPI {

    @Autowired
    private WxApiClient client;

    public void addCategory(String accessToken, AddCategoryReq req) {
        client.post("/cgi-bin/wxopen/addcategory", Collections.singletonMap("access_token", accessToken), req, null);
    }

    /** Every category a mini-program may choose. */
    public GetAllCategoriesResp getAllCategories(String accessToken) {
        return client.get("/cgi-bin/wxopen/getallcategories", Collections.singletonMap("access_token", accessToken), GetAllCategoriesResp.class);
    }

    /** The categories this mini-program has, with their audit state, and its quota. */
    public GetCategoryResp getCategory(String accessToken) {
        return client.get("/cgi-bin/wxopen/getcategory", Collections.singletonMap("access_token", accessToken), GetCategoryResp.class);
    }
}
