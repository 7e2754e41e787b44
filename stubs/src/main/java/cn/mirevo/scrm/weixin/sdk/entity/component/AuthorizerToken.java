/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the AuthorizerToken data object. */
package cn.mirevo.scrm.weixin.sdk.entity.component;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class AuthorizerToken {
    private String authorizerAccessToken;
    private String authorizerRefreshToken;
    @JsonProperty("expires_in")
    private Integer expires;
}
