/* Stand-in for the WeChat official-account SDK (outside code): the open platform's authorization API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.component;

import cn.mirevo.scrm.weixin.sdk.entity.component.AuthInfoResp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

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
}
