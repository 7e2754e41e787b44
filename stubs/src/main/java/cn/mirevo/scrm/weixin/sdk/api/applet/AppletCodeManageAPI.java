/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the mini-program code upload, audit and release, over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.applet;

import cn.mirevo.scrm.weixin.sdk.api.WxApiClient;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.CommitCodeReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.SubmitAuditReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.GetCodePrivacyInfoResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.SubmitAuditResp;
import java.util.Collections;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppletCodeManageAPI {

    @Autowired
    private WxApiClient client;

    public void commitCode(String accessToken, CommitCodeReq req) {
        client.post("/wxa/commit", Collections.singletonMap("access_token", accessToken), req, null);
    }

    public GetCodePrivacyInfoResp getCodePrivacyInfo(String accessToken) {
        return client.get("/wxa/security/get_code_privacy_info", Collections.singletonMap("access_token", accessToken), GetCodePrivacyInfoResp.class);
    }

    /** Releases the audited version. */
    public void release(String accessToken) {
        client.post("/wxa/release", Collections.singletonMap("access_token", accessToken), null, null);
    }

    public SubmitAuditResp submitAudit(String accessToken, SubmitAuditReq req) {
        return client.post("/wxa/submit_audit", Collections.singletonMap("access_token", accessToken), req, SubmitAuditResp.class);
    }
}
