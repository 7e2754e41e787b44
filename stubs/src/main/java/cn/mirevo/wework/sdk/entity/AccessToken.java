/* Stand-in for the WeChat Work SDK (outside code): the answer of gettoken. */
package cn.mirevo.wework.sdk.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AccessToken {
    @JsonProperty("access_token")
    private String accessToken;
    /** Seconds. */
    @JsonProperty("expires_in")
    private Long expires;
}
