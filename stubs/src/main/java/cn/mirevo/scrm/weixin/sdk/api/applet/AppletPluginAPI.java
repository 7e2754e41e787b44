/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the mini-program plugin management, over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.applet;

import cn.mirevo.scrm.weixin.sdk.api.WxApiClient;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.ApplyPluginReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletPluginListResp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppletPluginAPI {

    @Autowired
    private WxApiClient client;

    public void applyPlugin(String accessToken, ApplyPluginReq req) {
        Map<String, Object> body = new HashMap<>();
        body.put("action", "apply");
        body.put("plugin_appid", req.getPluginAppId());
        body.put("reason", req.getReason());
        client.post("/wxa/plugin", Collections.singletonMap("access_token", accessToken), body, null);
    }

    /** The plugins the mini-program has, and those it applied for. */
    public AppletPluginListResp getPluginList(String accessToken) {
        return client.post("/wxa/plugin", Collections.singletonMap("access_token", accessToken),
                Collections.singletonMap("action", "list"), AppletPluginListResp.class);
    }
}
