/* Stand-in for the WeChat Work SDK (outside code): the answer of get_auth_info. */
package cn.mirevo.wework.sdk.entity.suite;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AuthInfo {
    @JsonProperty("auth_corp_info")
    private AuthCorpInfo authCorpInfo;
    @JsonProperty("auth_info")
    private AuthAgentInfo authInfo;
}
