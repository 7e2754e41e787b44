/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the mini-program account settings (name, head image, signature, domains, search), over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.applet;

import cn.mirevo.scrm.weixin.sdk.api.WxApiClient;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.ChangeWxaSearchStatusReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.CheckWxVerifyNicknameReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.ModifyDomainReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.ModifyHeadImageReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.ModifySignatureReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.SetNicknameReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.SetWebViewDomainReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.account.CheckWxVerifyNicknameResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.account.ModifyDomainResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.account.SetNicknameResp;
import java.util.Collections;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppletAccountAPI {

    @Autowired
    private WxApiClient client;

    private static Map<String, String> token(String accessToken) {
        return Collections.singletonMap("access_token", accessToken);
    }

    public void changeWxaSearchStatus(String accessToken, ChangeWxaSearchStatusReq req) {
        client.post("/wxa/changewxasearchstatus", token(accessToken), req, null);
    }

    public CheckWxVerifyNicknameResp checkWxVerifyNickname(String accessToken, CheckWxVerifyNicknameReq req) {
        return client.post("/cgi-bin/wxverify/checkwxverifynickname", token(accessToken), req, CheckWxVerifyNicknameResp.class);
    }

    /** action "get" answers the current server domains; "set" replaces them. */
    public ModifyDomainResp modifyDomain(String accessToken, ModifyDomainReq req) {
        return client.post("/wxa/modify_domain", token(accessToken), req, ModifyDomainResp.class);
    }

    public void modifyHeadImage(String accessToken, ModifyHeadImageReq req) {
        client.post("/cgi-bin/account/modifyheadimage", token(accessToken), req, null);
    }

    public void modifySignature(String accessToken, ModifySignatureReq req) {
        client.post("/cgi-bin/account/modifysignature", token(accessToken), req, null);
    }

    public SetNicknameResp setNickname(SetNicknameReq req, String accessToken) {
        return client.post("/wxa/setnickname", token(accessToken), req, SetNicknameResp.class);
    }

    public void setWebViewDomain(SetWebViewDomainReq req, String accessToken) {
        client.post("/wxa/setwebviewdomain", token(accessToken), req, null);
    }
}
