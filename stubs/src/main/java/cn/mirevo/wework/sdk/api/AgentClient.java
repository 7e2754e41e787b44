/* Stand-in for the WeChat Work SDK (outside code): sends app messages (message/send at qyapi.api.url) with the corp's access token. */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.agent.SendMsgResult;
import cn.mirevo.wework.sdk.entity.agent.msg.AgentMsg;
import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.syrizo.scrm.common.service.CustomizedTokenService;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class AgentClient {

    private static final Logger log = LoggerFactory.getLogger(AgentClient.class);

    private final RestTemplate restTemplate = new RestTemplate();

    private final ExecutorService asyncSender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "agent-async-send");
        thread.setDaemon(true);
        return thread;
    });

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** The program's source of a corp's access token (the customized app's). */
    @Autowired
    private ObjectProvider<CustomizedTokenService> tokenService;

    /** Sends the message; WeChat's answer comes back as it is, a non-zero errcode included. */
    public SendMsgResult sendMsg(String corpId, AgentMsg msg) {
        CustomizedTokenService tokens = tokenService.getIfAvailable();
        String token = tokens == null ? null : tokens.getAgentAccessToken(corpId);
        if (token == null || token.isEmpty()) {
            throw new WeworkException(41001, "access_token missing, corpId=" + corpId);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String body;
        try {
            body = JacksonUtils.writeValueAsString(msg);
        } catch (IOException e) {
            throw new WeworkException(-1, "message not serialisable: " + e.getMessage());
        }
        String answer = restTemplate.postForObject(apiUrl + "/cgi-bin/message/send?access_token={token}",
                new HttpEntity<>(body, headers), String.class, token);
        try {
            return JacksonUtils.getInstance().readValue(answer, SendMsgResult.class);
        } catch (IOException e) {
            throw new WeworkException(-1, "bad answer from message/send: " + answer);
        }
    }

    /** Sends the message in the background; returns the id the send is logged under. */
    public String asyncSendMsg(String corpId, AgentMsg msg) {
        String requestId = UUID.randomUUID().toString().replace("-", "");
        asyncSender.execute(() -> {
            try {
                SendMsgResult result = sendMsg(corpId, msg);
                log.info("asyncSendMsg requestId:{}, errcode:{}, errmsg:{}", requestId, result.getErrCode(), result.getErrMsg());
            } catch (Exception e) {
                log.error("asyncSendMsg requestId:{} failed", requestId, e);
            }
        });
        return requestId;
    }
}
