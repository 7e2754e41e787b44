/* Stand-in for the WeChat Work SDK (outside code): the answer of get_suite_token. */
package cn.mirevo.wework.sdk.entity.suite;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class SuiteToken {
    @JsonProperty("suite_access_token")
    private String suiteAccessToken;
    /** Seconds. */
    @JsonProperty("expires_in")
    private Long expires;
}
