/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the open platform's fast registration of a mini-program for a company, over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.applet;

import cn.mirevo.scrm.weixin.sdk.api.WxApiClient;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.FastCreateReq;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppletRegisterAPI {

    @Autowired
    private WxApiClient client;

    public void fastCreate(String componentAccessToken, FastCreateReq req) {
        Map<String, String> query = new HashMap<>();
        query.put("action", "create");
        query.put("component_access_token", componentAccessToken);
        client.post("/cgi-bin/component/fastregisterweapp", query, req, null);
    }
}
