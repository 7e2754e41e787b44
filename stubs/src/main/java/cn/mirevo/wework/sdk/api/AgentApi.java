/* Stand-in for the WeChat Work SDK (outside code): the app (agent) API client; the program's beans take it in, none of its calls is used yet. */
package cn.mirevo.wework.sdk.api;

import org.springframework.stereotype.Component;

@Component
public class AgentApi extends WeworkApiSupport {

    /** An app of the corp with its visible range. */
    public cn.mirevo.wework.sdk.entity.agent.Agent getAgent(String accessToken, Integer agentId) {
        return get("/cgi-bin/agent/get?access_token={token}&agentid={agentid}",
                com.google.common.collect.ImmutableMap.of("token", String.valueOf(accessToken), "agentid", String.valueOf(agentId)),
                cn.mirevo.wework.sdk.entity.agent.Agent.class);
    }
}
