/* Stand-in for the WeChat Work SDK (outside code): the fields every app message shares (type, app, receivers). */
package cn.mirevo.wework.sdk.entity.agent.msg;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public abstract class AgentMsg {
    @JsonProperty("msgtype")
    private String msgType;
    @JsonProperty("agentid")
    private Integer agentId;
    /** Member userids, several joined by '|'. */
    @JsonProperty("touser")
    private String toUser;
}
