/* Stand-in for the WeChat official-account SDK (outside code): the answer of the web-page OAuth2 code exchange. */
package cn.mirevo.scrm.weixin.sdk.entity.sns;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class SnsAccessToken {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("expires_in")
    private Integer expiresIn;
    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("openid")
    private String openId;
    private String scope;
    @JsonProperty("unionid")
    private String unionId;
    private Integer errcode;
    private String errmsg;
}
