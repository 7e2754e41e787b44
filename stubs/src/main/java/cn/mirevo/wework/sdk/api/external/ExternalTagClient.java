/* Stand-in for the WeChat Work SDK (outside code): the corp customer-tag client (add, rename, delete, mark), calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.croptag.AddCorpTagParams;
import cn.mirevo.wework.sdk.entity.external.croptag.AddCorpTagResp;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;
import cn.mirevo.wework.sdk.entity.external.croptag.UpdateCorpTagParams;
import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.common.service.CustomizedTokenService;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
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
public class ExternalTagClient {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** The program's source of a corp's access token (the customized app's). */
    @Autowired
    private ObjectProvider<CustomizedTokenService> tokenService;

    public AddCorpTagResp add(String corpId, AddCorpTagParams params) {
        return post("/cgi-bin/externalcontact/add_corp_tag", corpId, params, AddCorpTagResp.class);
    }

    public void markTag(String corpId, MarkTagParams params) {
        post("/cgi-bin/externalcontact/mark_tag", corpId, params, JsonNode.class);
    }

    /** Renames a tag or a tag group (the params' id is either). */
    public void update(String corpId, UpdateCorpTagParams params) {
        post("/cgi-bin/externalcontact/edit_corp_tag", corpId, params, JsonNode.class);
    }

    /** Deletes tag groups (with their tags) and tags; either list may be null. */
    public void delete(String corpId, List<String> groupIds, List<String> tagIds) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (groupIds != null) {
            body.put("group_id", groupIds);
        }
        if (tagIds != null) {
            body.put("tag_id", tagIds);
        }
        post("/cgi-bin/externalcontact/del_corp_tag", corpId, body, JsonNode.class);
    }

    /** Posts the body as JSON; a non-zero errcode in the answer becomes a WeworkException. */
    private <T> T post(String path, String corpId, Object body, Class<T> type) {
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
            return JacksonUtils.getInstance().treeToValue(node, type);
        } catch (IOException e) {
            throw new WeworkException(-1, "bad answer from " + path + ": " + answer);
        }
    }
}
