/* Stand-in for the WeChat Work SDK (outside code): the answer of get_corp_token, an authorized corp's access token. */
package cn.mirevo.wework.sdk.entity.suite;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CorpToken {
    @JsonProperty("access_token")
    private String accessToken;
    /** Seconds. */
    @JsonProperty("expires_in")
    private Long expires;
}
