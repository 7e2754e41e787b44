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

    private String jsapiTicket;
    private long ticketExpireAt;

    /** The open platform's component appid. */
    public String getWechatAppId() {
        return componentAppId;
    }

    @SuppressWarnings("unchecked")
    public synchronized String getComponentAccessToken() {
        if (accessToken == null || System.currentTimeMillis() >= expireAt) {
            // This stub posts only the appid and the secret, while WeChat's api_component_token
            // call also takes the component_verify_ticket that the platform pushes to the
            // third-party platform; this stub never sends it.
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

    /** The JS-SDK ticket (type jsapi) got with the component access token, kept until it expires. */
    @SuppressWarnings("unchecked")
    public synchronized String getComponentJsapiTicket() {
        if (jsapiTicket == null || System.currentTimeMillis() >= ticketExpireAt) {
            Map<String, Object> resp = restTemplate.getForObject(apiUrl + "/cgi-bin/ticket/getticket?access_token={token}&type=jsapi",
                    Map.class, getComponentAccessToken());
            Number errcode = (Number) resp.get("errcode");
            if (errcode != null && errcode.intValue() != 0) {
                throw new IllegalStateException("getticket failed: " + resp.get("errmsg"));
            }
            jsapiTicket = (String) resp.get("ticket");
            ticketExpireAt = System.currentTimeMillis() + ((Number) resp.get("expires_in")).longValue() * 1000 - 60_000;
        }
        return jsapiTicket;
    }
}
