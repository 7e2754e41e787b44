/* Stand-in for the WeChat official-account SDK (outside code): the answer of api_query_auth. */
package cn.mirevo.scrm.weixin.sdk.entity.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AuthInfoResp {
    @JsonProperty("authorization_info")
    private AuthorizationInfo authorizationInfo;

    @Data
    public static class AuthorizationInfo {
        @JsonProperty("authorizer_appid")
        private String authorizerAppid;
        @JsonProperty("authorizer_access_token")
        private String authorizerAccessToken;
        @JsonProperty("expires_in")
        private Integer expiresIn;
        @JsonProperty("authorizer_refresh_token")
        private String authorizerRefreshToken;
    }
}
