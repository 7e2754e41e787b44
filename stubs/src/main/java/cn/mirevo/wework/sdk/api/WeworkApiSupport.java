/* Stand-in for the WeChat Work SDK (outside code): the GET and POST calls its API clients share, against qyapi.api.url. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.IOException;
import java.util.Map;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

abstract class WeworkApiSupport {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** GETs path (a URI template) and reads the answer; a non-zero errcode becomes a WeworkException. */
    <T> T get(String path, Map<String, ?> vars, Class<T> type) {
        return read(path, restTemplate.getForObject(apiUrl + path, String.class, vars), type);
    }

    /** POSTs body as JSON to path (a URI template) and reads the answer as get does. */
    <T> T post(String path, Map<String, ?> vars, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> request = new HttpEntity<>(JacksonUtils.writeValueAsString(body), headers);
        return read(path, restTemplate.postForObject(apiUrl + path, request, String.class, vars), type);
    }

    private <T> T read(String path, String answer, Class<T> type) {
        try {
            JsonNode node = JacksonUtils.getInstance().readTree(answer);
            int errcode = node.path("errcode").asInt(0);
            if (errcode != 0) {
                throw new WeworkException(errcode, node.path("errmsg").asText());
            }
            return JacksonUtils.getInstance().treeToValue(node, type);
        } catch (IOException e) {
            throw new WeworkException(-1, "bad answer from " + path + ": " + answer);
        }
    }
}
