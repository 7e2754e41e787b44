/* Stand-in for the WeChat Work SDK (outside code): one authorized app in auth_info. */
package cn.mirevo.wework.sdk.entity.suite;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Agent {
    @JsonProperty("agentid")
    private Integer agentId;
    @JsonProperty("name")
    private String name;
    @JsonProperty("square_logo_url")
    private String squareLogoUrl;
    @JsonProperty("round_logo_url")
    private String roundLogoUrl;
    @JsonProperty("auth_mode")
    private Integer authMode;
    @JsonProperty("is_customized_app")
    private Boolean isCustomizedApp;
}
