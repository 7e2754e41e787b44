/* Stand-in for the WeChat Work SDK (outside code): the approval (OA) client, calling WeChat's oa API at qyapi.api.url with the approval app's access token. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.OaTemplateDetailReq;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import com.google.common.collect.ImmutableMap;
import org.springframework.stereotype.Component;

@Component
public class OaApi extends WeworkApiSupport {

    /** The form of an approval template: its names and controls. */
    public TemplateDetailResp templateDetail(String accessToken, OaTemplateDetailReq req) {
        return post("/cgi-bin/oa/gettemplatedetail?access_token={token}",
                ImmutableMap.of("token", String.valueOf(accessToken)), req, TemplateDetailResp.class);
    }

    /** Starts an approval; the answer carries its number. */
    public ApplyEventResp applyEvent(String accessToken, ApplyEventReq req) {
        return post("/cgi-bin/oa/applyevent?access_token={token}",
                ImmutableMap.of("token", String.valueOf(accessToken)), req, ApplyEventResp.class);
    }
}
