/* Stand-in for the WeChat mini-program SDK (outside code): the request for a mini-program URL link. */
package cn.mirevo.scrm.weixin.sdk.entity.applet;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class GenerateUrlLinkReq {
    private String path;
    private String query;
    @JsonProperty("is_expire")
    private Boolean isExpire;
    @JsonProperty("expire_type")
    private Integer expireType;
    /** Days the link lives, for expire type 1. */
    @JsonProperty("expire_interval")
    private Integer expireInterval;
    @JsonProperty("env_version")
    private String envVersion;
}
