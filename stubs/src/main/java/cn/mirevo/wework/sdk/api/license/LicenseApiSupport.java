/* Stand-in for the WeChat Work SDK (outside code): the POST its interface-licence clients share, against qyapi.api.url with the service provider's provider_access_token. */
package cn.mirevo.wework.sdk.api.license;

import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.token.service.ProviderTokenService;
import java.io.IOException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

abstract class LicenseApiSupport {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** The program's source of the provider token. */
    @Autowired
    private ObjectProvider<ProviderTokenService> tokenService;

    /** POSTs the body as JSON with the provider token of providerCorpId (the configured provider when null). */
    <T> T post(String path, String providerCorpId, Object body, Class<T> type) {
        ProviderTokenService tokens = tokenService.getIfAvailable();
        String token = tokens == null ? null
                : providerCorpId == null ? tokens.getProviderToken() : tokens.getProviderToken(providerCorpId);
        if (token == null || token.isEmpty()) {
            throw new WeworkException(41001, "provider_access_token missing, corpId=" + providerCorpId);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String answer = restTemplate.postForObject(apiUrl + path + "?provider_access_token={token}",
                new HttpEntity<>(JacksonUtils.writeValueAsString(body), headers), String.class, token);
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
