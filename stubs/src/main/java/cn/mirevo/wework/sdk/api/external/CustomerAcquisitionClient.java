/* Stand-in for the WeChat Work SDK (outside code): the customer-acquisition link client (links, their customers, the corp's quota), calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionContactList;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionLinkReq;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionLinkResp;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionQuota;
import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.common.service.CustomizedTokenService;
import java.io.IOException;
import java.util.LinkedHashMap;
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
public class CustomerAcquisitionClient {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** The program's source of a corp's access token (the customized app's). */
    @Autowired
    private ObjectProvider<CustomizedTokenService> tokenService;

    /** Creates a link for the range's members and departments; the answer carries its link_id and url. */
    public CustomerAcquisitionLinkResp createLink(String corpId, CustomerAcquisitionLinkReq req) {
        return post("/cgi-bin/externalcontact/customer_acquisition/create_link", corpId, req,
                CustomerAcquisitionLinkResp.class);
    }

    /** Changes the name, range and skip_verify of the link with req.linkId; its url stays. */
    public void updateLink(String corpId, CustomerAcquisitionLinkReq req) {
        post("/cgi-bin/externalcontact/customer_acquisition/update_link", corpId, req, JsonNode.class);
    }

    public void deleteLink(String corpId, String linkId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("link_id", linkId);
        post("/cgi-bin/externalcontact/customer_acquisition/delete_link", corpId, body, JsonNode.class);
    }

    /** One page (at most limit) of the customers who added through the link, from cursor (null: the first page). */
    public CustomerAcquisitionContactList getLinkCustomer(String corpId, String linkId, int limit, String cursor) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("link_id", linkId);
        body.put("limit", limit);
        if (cursor != null) {
            body.put("cursor", cursor);
        }
        return post("/cgi-bin/externalcontact/customer_acquisition/customer", corpId, body,
                CustomerAcquisitionContactList.class);
    }

    public CustomerAcquisitionQuota getQuota(String corpId) {
        return post("/cgi-bin/externalcontact/customer_acquisition_quota", corpId, new LinkedHashMap<>(),
                CustomerAcquisitionQuota.class);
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
