/* Stand-in for the WeChat Work SDK (outside code): the "contact me" client, calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.contactway.ConfigIdResp;
import cn.mirevo.wework.sdk.entity.external.contactway.ContactWay;
import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.common.service.CustomizedTokenService;
import java.io.IOException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ContactWayClient {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** The program's source of a corp's access token (the customized app's). */
    @Autowired
    private ObjectProvider<CustomizedTokenService> tokenService;

    /** Adds a contact way; the answer carries its config_id and, for scene 2, its QR code URL. */
    public ConfigIdResp create(String corpId, ContactWay contactWay) {
        JsonNode node = post(corpId, "add_contact_way", contactWay);
        try {
            return JacksonUtils.getInstance().treeToValue(node, ConfigIdResp.class);
        } catch (IOException e) {
            throw new WeworkException(-1, "bad answer from add_contact_way: " + node);
        }
    }

    /** Changes the members / skip_verify / state of the contact way with contactWay.configId; its QR code stays. */
    public void update(String corpId, ContactWay contactWay) {
        post(corpId, "update_contact_way", contactWay);
    }

    /** Deletes the contact way with this config_id (its QR code stops working). */
    public void delete(String corpId, String configId) {
        ContactWay body = new ContactWay();
        body.setConfigId(configId);
        post(corpId, "del_contact_way", body);
    }

    private JsonNode post(String corpId, String api, ContactWay body) {
        CustomizedTokenService tokens = tokenService.getIfAvailable();
        String token = tokens == null ? null : tokens.getAgentAccessToken(corpId);
        if (token == null || token.isEmpty()) {
            throw new WeworkException(41001, "access_token missing, corpId=" + corpId);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String answer = restTemplate.postForObject(apiUrl + "/cgi-bin/externalcontact/" + api + "?access_token={token}",
                new HttpEntity<>(JacksonUtils.writeValueAsString(body), headers), String.class, token);
        JsonNode node;
        try {
            node = JacksonUtils.getInstance().readTree(answer);
        } catch (IOException e) {
            throw new WeworkException(-1, "bad answer from " + api + ": " + answer);
        }
        int errcode = node.path("errcode").asInt(0);
        if (errcode != 0) {
            throw new WeworkException(errcode, node.path("errmsg").asText());
        }
        return node;
    }
}
