/* Stand-in for the WeChat Work SDK (outside code): the answer of get_permanent_code. */
package cn.mirevo.wework.sdk.entity.suite;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class PermanentCode {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("expires_in")
    private Long expires;
    @JsonProperty("permanent_code")
    private String permanentCode;
    @JsonProperty("auth_corp_info")
    private AuthCorpInfo authCorpInfo;
    @JsonProperty("auth_info")
    private AuthAgentInfo authInfo;
    @JsonProperty("auth_user_info")
    private AuthUserInfo authUserInfo;
    @JsonProperty("state")
    private String state;
}
