/*
 * Stand-in for the WeChat open-platform token service (outside code): asks wx.api.url for the
 * component access token and keeps it in memory until it expires.
 */
package cn.mirevo.scrm.weixin.token;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Service
public class ComponentTokenService {

    private final RestTemplate restTemplate = new RestTemplate(Collections.singletonList(new MappingJackson2HttpMessageConverter()));

    @Value("${wx.api.url}")
    private String apiUrl;

    @Value("${wx.component.appid}")
    private String componentAppId;

    @Value("${wx.component.secret}")
    private String componentSecret;

    private String accessToken;
    private long expireAt;

    /** The open platform's component appid. */
    public String getWechatAppId() {
        return componentAppId;
    }

    @SuppressWarnings("unchecked")
    public synchronized String getComponentAccessToken() {
        if (accessToken == null || System.currentTimeMillis() >= expireAt) {
            Map<String, String> body = new HashMap<>();
            body.put("component_appid", componentAppId);
            body.put("component_appsecret", componentSecret);
            Map<String, Object> resp = restTemplate.postForObject(apiUrl + "/cgi-bin/component/api_component_token",
                    body, Map.class);
            accessToken = (String) resp.get("component_access_token");
            expireAt = System.currentTimeMillis() + ((Number) resp.get("expires_in")).longValue() * 1000 - 60_000;
        }
        return accessToken;
    }
}
