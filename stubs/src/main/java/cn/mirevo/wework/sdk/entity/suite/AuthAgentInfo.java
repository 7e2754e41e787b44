/* Stand-in for the WeChat Work SDK (outside code): the auth_info block: the authorized apps. */
package cn.mirevo.wework.sdk.entity.suite;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class AuthAgentInfo {
    @JsonProperty("agent")
    private List<Agent> agent;
}
