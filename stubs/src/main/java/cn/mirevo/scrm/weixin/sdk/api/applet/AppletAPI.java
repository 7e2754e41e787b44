/* Stand-in for the WeChat official-account / mini-program SDK (outside code): mini-program login and phone number calls, over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.applet;

import cn.mirevo.scrm.weixin.sdk.api.WxApiClient;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.JsCode2SessionReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletSessionResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.GetUserPhoneResp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppletAPI {

    @Autowired
    private WxApiClient client;

    /** Exchanges a wx.login code for the user's openid and session key, on behalf of the authorizer app. */
    public AppletSessionResp code2Session(JsCode2SessionReq req) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("appid", req.getAppId());
        query.put("js_code", req.getJsCode());
        query.put("grant_type", "authorization_code");
        query.put("component_appid", req.getComponentAppId());
        query.put("component_access_token", req.getComponentAccessToken());
        return client.get("/sns/component/jscode2session", query, AppletSessionResp.class);
    }

    /** The phone number behind a getPhoneNumber code. */
    public GetUserPhoneResp getUserPhoneNumber(String accessToken, String code) {
        return client.post("/wxa/business/getuserphonenumber", Collections.singletonMap("access_token", accessToken),
                Collections.singletonMap("code", code), GetUserPhoneResp.class);
    }
}
