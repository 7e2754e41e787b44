/* Stand-in for the WeChat Work SDK (outside code): the GET and POST calls its API clients share, against qyapi.api.url
   (with a token they are handed, or the corp's own from the program's CustomizedTokenService). */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.common.service.CustomizedTokenService;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public abstract class WeworkApiSupport {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** The program's source of a corp's access token (the customized app's). */
    @Autowired
    private ObjectProvider<CustomizedTokenService> tokenService;

    /** GETs path (a URI template) and reads the answer; a non-zero errcode becomes a WeworkException. */
    protected <T> T get(String path, Map<String, ?> vars, Class<T> type) {
        return read(path, restTemplate.getForObject(apiUrl + path, String.class, vars), type);
    }

    /** POSTs body as JSON to path (a URI template) and reads the answer as get does. */
    protected <T> T post(String path, Map<String, ?> vars, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<String> request;
        try {
            request = new HttpEntity<>(JacksonUtils.writeValueAsString(body), headers);
        } catch (JsonProcessingException e) {
            throw new WeworkException(-1, "bad request body for " + path + ": " + e.getMessage());
        }
        return read(path, restTemplate.postForObject(apiUrl + path, request, String.class, vars), type);
    }

    /** POSTs body as JSON to path with the corp's access token; a missing token is errcode 41001. */
    protected <T> T postForCorp(String path, String corpId, Object body, Class<T> type) {
        CustomizedTokenService tokens = tokenService.getIfAvailable();
        String token = tokens == null ? null : tokens.getAgentAccessToken(corpId);
        if (token == null || token.isEmpty()) {
            throw new WeworkException(41001, "access_token missing, corpId=" + corpId);
        }
        return post(path + "?access_token={token}", Collections.singletonMap("token", token), body, type);
    }

    /** GETs path (a URI template) with the corp's access token added as {token}; a missing token is errcode 41001. */
    protected <T> T getForCorp(String path, String corpId, Map<String, ?> vars, Class<T> type) {
        CustomizedTokenService tokens = tokenService.getIfAvailable();
        String token = tokens == null ? null : tokens.getAgentAccessToken(corpId);
        if (token == null || token.isEmpty()) {
            throw new WeworkException(41001, "access_token missing, corpId=" + corpId);
        }
        Map<String, Object> all = new java.util.HashMap<>(vars);
        all.put("token", token);
        return get(path, all, type);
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
