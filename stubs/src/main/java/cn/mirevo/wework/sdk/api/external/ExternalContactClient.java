/* Stand-in for the WeChat Work SDK (outside code): the customer client, calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactRemark;
import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.common.service.CustomizedTokenService;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ExternalContactClient {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** The program's source of a corp's access token (the customized app's). */
    @Autowired
    private ObjectProvider<CustomizedTokenService> tokenService;

    /** Sets a member's remark, description and remark mobiles for a customer. */
    public void remark(String corpId, ExternalContactRemark remark) {
        post("/cgi-bin/externalcontact/remark", corpId, remark);
    }

    /** The corp's external user id of a WeChat user (unionid, with an openid of the same subject); 84084 when not a customer. */
    public String unionIdToExternalUserId(String corpId, String unionId, String openId) {
        Map<String, String> body = new HashMap<>();
        body.put("unionid", unionId);
        body.put("openid", openId);
        return post("/cgi-bin/externalcontact/unionid_to_external_userid", corpId, body).path("external_userid").asText(null);
    }

    /** Posts the body as JSON; a non-zero errcode in the answer becomes a WeworkException. */
    private JsonNode post(String path, String corpId, Object body) {
        CustomizedTokenService tokens = tokenService.getIfAvailable();
        String token = tokens == null ? null : tokens.getAgentAccessToken(corpId);
        if (token == null || token.isEmpty()) {
            throw new WeworkException(41001, "access_token missing, corpId=" + corpId);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String answer = restTemplate.postForObject(apiUrl + path + "?access_token={token}",
                new HttpEntity<>(JacksonUtils.writeValueAsString(body), headers), String.class, token);
        try {
            JsonNode node = JacksonUtils.getInstance().readTree(answer);
            int errcode = node.path("errcode").asInt(0);
            if (errcode != 0) {
                throw new WeworkException(errcode, node.path("errmsg").asText());
            }
            return node;
        } catch (IOException e) {
            throw new WeworkException(-1, "bad answer from " + path + ": " + answer);
        }
    }
}
