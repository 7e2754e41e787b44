/* Stand-in for the WeChat Work SDK (outside code): the customer-contact statistics client (member behaviour, group chats by owner), calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.statistic.BehaviorData;
import cn.mirevo.wework.sdk.entity.external.statistic.GroupChatStatisticParam;
import cn.mirevo.wework.sdk.entity.external.statistic.GroupStatisticResult;
import cn.mirevo.wework.sdk.entity.external.statistic.UserBehaviorParams;
import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.common.service.CustomizedTokenService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ExternalStatisticClient {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** The program's source of a corp's access token (the customized app's). */
    @Autowired
    private ObjectProvider<CustomizedTokenService> tokenService;

    /** The members' figures, one entry a day of the period. */
    public List<BehaviorData> getUserBehaviorData(String corpId, UserBehaviorParams params) {
        JsonNode node = post("/cgi-bin/externalcontact/get_user_behavior_data", corpId, params);
        List<BehaviorData> list = new ArrayList<>();
        for (JsonNode day : node.path("behavior_data")) {
            list.add(JacksonUtils.getInstance().convertValue(day, BehaviorData.class));
        }
        return list;
    }

    /** Group chat figures of each owner asked about. */
    public GroupStatisticResult getGroupStatisticData(String corpId, GroupChatStatisticParam params) {
        return JacksonUtils.getInstance().convertValue(post("/cgi-bin/externalcontact/groupchat/statistic", corpId, params),
                GroupStatisticResult.class);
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
