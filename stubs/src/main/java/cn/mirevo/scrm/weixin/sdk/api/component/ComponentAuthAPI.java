/* Stand-in for the WeChat official-account SDK (outside code): the open platform's authorization API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.component;

import cn.mirevo.scrm.weixin.sdk.api.WxApiClient;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthInfoResp;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthorizerInfoResp;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthorizerToken;
import cn.mirevo.scrm.weixin.sdk.entity.component.PreAuthCode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class ComponentAuthAPI {

    private final RestTemplate restTemplate = new RestTemplate(Collections.singletonList(new MappingJackson2HttpMessageConverter()));

    @Value("${wx.api.url}")
    private String apiUrl;

    /** Exchanges an authorization code for the authorizer's tokens. */
    public AuthInfoResp apiQueryAuth(String componentAccessToken, String componentAppId, String authCode) {
        Map<String, String> body = new HashMap<>();
        body.put("component_appid", componentAppId);
        body.put("authorization_code", authCode);
        return restTemplate.postForObject(apiUrl + "/cgi-bin/component/api_query_auth?component_access_token={token}",
                body, AuthInfoResp.class, componentAccessToken);
    }

    @Autowired
    private WxApiClient client;

    /** A pre-authorization code for the authorization page. */
    public PreAuthCode preAuthCode(String componentAccessToken, String componentAppId) {
        return client.post("/cgi-bin/component/api_create_preauthcode",
                Collections.singletonMap("component_access_token", componentAccessToken),
                Collections.singletonMap("component_appid", componentAppId), PreAuthCode.class);
    }

    /** The authorization page an administrator opens to authorize the account (authType 2: mini-programs). */
    public String bindcomponent(String componentAppId, String preAuthCode, String redirectUri, int authType) {
        return UriComponentsBuilder.fromHttpUrl(apiUrl + "/cgi-bin/componentloginpage")
                .queryParam("component_appid", componentAppId).queryParam("pre_auth_code", preAuthCode)
                .queryParam("redirect_uri", redirectUri).queryParam("auth_type", authType).encode().toUriString();
    }

    /** New authorizer tokens from the refresh token. */
    public AuthorizerToken refreshAuthorizerToken(String componentAccessToken, String componentAppId, String appId, String refreshToken) {
        Map<String, String> body = new HashMap<>();
        body.put("component_appid", componentAppId);
        body.put("authorizer_appid", appId);
        body.put("authorizer_refresh_token", refreshToken);
        return client.post("/cgi-bin/component/api_authorizer_token",
                Collections.singletonMap("component_access_token", componentAccessToken), body, AuthorizerToken.class);
    }

    /** The authorized account's profile. */
    public AuthorizerInfoResp apiGetAuthorizerInfo(String componentAccessToken, String componentAppId, String appId) {
        Map<String, String> body = new HashMap<>();
        body.put("component_appid", componentAppId);
        body.put("authorizer_appid", appId);
        return client.post("/cgi-bin/component/api_get_authorizer_info",
                Collections.singletonMap("component_access_token", componentAccessToken), body, AuthorizerInfoResp.class);
    }
}
