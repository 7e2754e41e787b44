/* Stand-in for the WeChat Work SDK (outside code): the customer and group-chat transfer client (in-job and resigned members), calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.transfer.TransferCustomerParams;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferCustomerResp;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferGroupChatResp;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferResult;
import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.common.service.CustomizedTokenService;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class TransferClient {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** The program's source of a corp's access token (the customized app's). */
    @Autowired
    private ObjectProvider<CustomizedTokenService> tokenService;

    /** Hands an in-job member's customers to another member. */
    public TransferCustomerResp transferCustomer(String corpId, TransferCustomerParams params) {
        return post("/cgi-bin/externalcontact/transfer_customer", corpId, params, TransferCustomerResp.class);
    }

    /** Hands a resigned member's customers to another member. */
    public TransferCustomerResp dimissionTransferCustomer(String corpId, TransferCustomerParams params) {
        return post("/cgi-bin/externalcontact/resigned/transfer_customer", corpId, params, TransferCustomerResp.class);
    }

    /** Hands resigned members' group chats to a new owner. */
    public TransferGroupChatResp transferGroupChat(String corpId, Set<String> chatIds, String newOwner) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id_list", chatIds);
        body.put("new_owner", newOwner);
        return post("/cgi-bin/externalcontact/groupchat/transfer", corpId, body, TransferGroupChatResp.class);
    }

    /** One page of the states of an in-job member's customers handed to takeoverUserId. */
    public TransferResult getTransferResult(String corpId, String handoverUserId, String takeoverUserId, String cursor) {
        return post("/cgi-bin/externalcontact/transfer_result", corpId,
                resultBody(handoverUserId, takeoverUserId, cursor), TransferResult.class);
    }

    /** One page of the states of a resigned member's customers handed to takeoverUserId. */
    public TransferResult getTransferResultOfDimission(String corpId, String handoverUserId, String takeoverUserId,
            String cursor) {
        return post("/cgi-bin/externalcontact/resigned/transfer_result", corpId,
                resultBody(handoverUserId, takeoverUserId, cursor), TransferResult.class);
    }

    private static Map<String, Object> resultBody(String handoverUserId, String takeoverUserId, String cursor) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("handover_userid", handoverUserId);
        body.put("takeover_userid", takeoverUserId);
        if (cursor != null) {
            body.put("cursor", cursor);
        }
        return body;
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
