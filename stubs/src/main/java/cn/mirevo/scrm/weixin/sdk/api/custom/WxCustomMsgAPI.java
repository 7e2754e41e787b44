/* Stand-in for the WeChat official-account SDK (outside code): the customer message API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.custom;

import java.util.Collections;
import java.util.Map;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Component
public class WxCustomMsgAPI {

    private final RestTemplate restTemplate = new RestTemplate(Collections.singletonList(new MappingJackson2HttpMessageConverter()));

    @Value("${wx.api.url}")
    private String apiUrl;

    /** Sends a customer message; kfAccount, where given, names the service account that sends it. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> sendCustomMsg(String accessToken, Object msg, String kfAccount) {
        return restTemplate.postForObject(apiUrl + "/cgi-bin/message/custom/send?access_token={token}",
                msg, Map.class, accessToken);
    }
}
