/* Stand-in for the WeChat mini-shop SDK (outside code): the shared HTTP call of the WxShop*API clients, to wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import java.io.IOException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/** Posts the request as snake_case JSON with the access token in the query; a non-zero errcode throws. */
public abstract class WxShopBaseAPI {

    protected static final ObjectMapper MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${wx.api.url}")
    private String apiUrl;

    protected <T> T post(String path, String accessToken, Object req, Class<T> respType) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<String> entity = new HttpEntity<>(MAPPER.writeValueAsString(req == null ? MAPPER.createObjectNode() : req), headers);
            String answer = restTemplate.postForObject(apiUrl + path + "?access_token={token}", entity, String.class, accessToken);
            JsonNode node = MAPPER.readTree(answer);
            int errcode = node.path("errcode").asInt(0);
            if (errcode != 0) {
                throw new IllegalStateException(path + " failed: " + errcode + " " + node.path("errmsg").asText());
            }
            return MAPPER.treeToValue(node, respType);
        } catch (IOException e) {
            throw new IllegalStateException(path + " failed: " + e.getMessage(), e);
        }
    }

    /** Like post, but hands back an error answer (errcode != 0) instead of throwing; a transport failure still throws. */
    protected <T> T call(String path, String accessToken, Object req, Class<T> respType) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<String> entity = new HttpEntity<>(MAPPER.writeValueAsString(req == null ? MAPPER.createObjectNode() : req), headers);
            String answer = restTemplate.postForObject(apiUrl + path + "?access_token={token}", entity, String.class, accessToken);
            return MAPPER.readValue(answer, respType);
        } catch (IOException e) {
            throw new IllegalStateException(path + " failed: " + e.getMessage(), e);
        }
    }
}
