/* Stand-in for the WeChat Work SDK (outside code): an app of a corp as agent/get answers it, with its visible range. */
package cn.mirevo.wework.sdk.entity.agent;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Agent {
    @JsonProperty("agentid")
    private Integer agentId;
    private String name;
    @JsonProperty("allow_userinfos")
    private AllowUserInfos allowUserInfos;
    @JsonProperty("allow_partys")
    private AllowPartys allowPartys;
}
