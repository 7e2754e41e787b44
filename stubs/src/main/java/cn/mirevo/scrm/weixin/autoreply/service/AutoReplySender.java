/*
 * Stand-in for the official-account SDK's reply sending (outside code): keeps the authorizer token of each account that
 * authorized the platform, got at wx.api.url (api_query_auth) for the authorization code a test's own call hands in,
 * and sends a reply to a fan as a customer text message through WeChat's customer-message API at wx.api.url.
 */
package cn.mirevo.scrm.weixin.autoreply.service;

import cn.mirevo.scrm.weixin.sdk.api.component.ComponentAuthAPI;
import cn.mirevo.scrm.weixin.sdk.api.custom.WxCustomMsgAPI;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthInfoResp;
import cn.mirevo.scrm.weixin.sdk.entity.message.resp.TextMsg;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AutoReplySender {
    /** appId to its authorizer access token */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Autowired
    private ComponentTokenService componentTokenService;
    @Autowired
    private ComponentAuthAPI componentAuthAPI;
    @Autowired
    private WxCustomMsgAPI customMsgAPI;

    /** Takes an account's authorization of the platform by its authorization code; answers the account's appId. */
    public String authorize(String authCode) {
        AuthInfoResp.AuthorizationInfo info = componentAuthAPI.apiQueryAuth(componentTokenService.getComponentAccessToken(),
                componentTokenService.getWechatAppId(), authCode).getAuthorizationInfo();
        tokens.put(info.getAuthorizerAppid(), info.getAuthorizerAccessToken());
        return info.getAuthorizerAppid();
    }

    /** Sends the reply to the fan; false when the account never authorized the platform or WeChat refuses the message. */
    boolean send(String appId, String openId, String reply) {
        String token = tokens.get(appId);
        if (token == null) {
            return false;
        }
        TextMsg msg = new TextMsg();
        msg.setToUserName(openId);
        msg.setContent(reply);
        Map<String, Object> resp = customMsgAPI.sendCustomMsg(token, msg, null);
        return resp != null && Integer.valueOf(0).equals(resp.get("errcode"));
    }
}
