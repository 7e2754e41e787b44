/*
 * Stand-in for the WeChat official-account / mini-program SDK (outside code): the HTTP client its API
 * classes share. Calls go to wx.api.url; bodies and answers are JSON with snake_case names, and an
 * answer whose errcode is not 0 throws WeixinException.
 */
package cn.mirevo.scrm.weixin.sdk.api;

import cn.mirevo.scrm.weixin.sdk.exception.WeixinException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class WxApiClient {

    private final ObjectMapper mapper = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final RestTemplate restTemplate = new RestTemplate();

    public WxApiClient() {
        restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
    }

    @Value("${wx.api.url}")
    private String apiUrl;

    public String getApiUrl() {
        return apiUrl;
    }

    /** GET path with the query parameters; the answer is read as type (null: only checked). */
    public <T> T get(String path, Map<String, ?> query, Class<T> type) {
        return read(restTemplate.getForObject(uri(path, query), String.class), type);
    }

    /** POST body as JSON to path with the query parameters. */
    public <T> T post(String path, Map<String, ?> query, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String json;
        try {
            json = body == null ? "{}" : mapper.writeValueAsString(body);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return read(restTemplate.postForObject(uri(path, query), new HttpEntity<>(json, headers), String.class), type);
    }

    /** POST the file as the multipart field "media". */
    public <T> T upload(String path, Map<String, ?> query, File file, Class<T> type) {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("media", new FileSystemResource(file));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return read(restTemplate.postForObject(uri(path, query), new HttpEntity<>(parts, headers), String.class), type);
    }

    private java.net.URI uri(String path, Map<String, ?> query) {
        UriComponentsBuilder b = UriComponentsBuilder.fromHttpUrl(apiUrl + path);
        if (query != null) {
            query.forEach((k, v) -> b.queryParam(k, v));
        }
        return b.encode().build().toUri();
    }

    private <T> T read(String answer, Class<T> type) {
        try {
            JsonNode node = mapper.readTree(answer == null ? "{}" : answer);
            JsonNode code = node.get("errcode");
            if (code != null && code.asInt() != 0) {
                throw new WeixinException(code.asText(), node.path("errmsg").asText());
            }
            return type == null ? null : mapper.treeToValue(node, type);
        } catch (IOException e) {
            throw new WeixinException("-1", "bad answer: " + e.getMessage());
        }
    }
}
