/* Stand-in for the WeChat official-account SDK (outside code): web-page OAuth2 on behalf of an authorizer account, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api;

import cn.mirevo.scrm.weixin.sdk.entity.sns.SnsAccessToken;
import cn.mirevo.scrm.weixin.sdk.entity.sns.SnsUserinfo;
import java.util.Collections;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class WxOAuth2API {

    private final RestTemplate restTemplate = new RestTemplate(Collections.singletonList(new MappingJackson2HttpMessageConverter()));

    @Value("${wx.api.url}")
    private String apiUrl;

    /** Exchanges a web-page authorization code of the authorizer appId; an error answer throws. */
    public SnsAccessToken getComponentAccessToken(String appId, String code, String componentAppId, String componentAccessToken) {
        SnsAccessToken token = restTemplate.getForObject(apiUrl + "/sns/oauth2/component/access_token?appid={appId}&code={code}"
                        + "&grant_type=authorization_code&component_appid={componentAppId}&component_access_token={token}",
                SnsAccessToken.class, appId, code, componentAppId, componentAccessToken);
        if (token == null || token.getAccessToken() == null) {
            throw new IllegalStateException("sns access_token failed: " + (token == null ? null : token.getErrcode() + " " + token.getErrmsg()));
        }
        return token;
    }

    /** The user's profile (needs the snsapi_userinfo scope); an error answer throws. */
    public SnsUserinfo getUserinfo(String accessToken, String openId, String lang) {
        SnsUserinfo info = restTemplate.getForObject(apiUrl + "/sns/userinfo?access_token={token}&openid={openId}&lang={lang}",
                SnsUserinfo.class, accessToken, openId, lang);
        if (info == null || info.getOpenId() == null) {
            throw new IllegalStateException("sns userinfo failed: " + (info == null ? null : info.getErrcode() + " " + info.getErrmsg()));
        }
        return info;
    }
}
