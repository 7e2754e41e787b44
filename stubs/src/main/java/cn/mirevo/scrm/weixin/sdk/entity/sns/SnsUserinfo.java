/* Stand-in for the WeChat official-account SDK (outside code): a user's web-page OAuth2 profile. */
package cn.mirevo.scrm.weixin.sdk.entity.sns;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class SnsUserinfo {
    @JsonProperty("openid")
    private String openId;
    private String nickname;
    private Integer sex;
    @JsonProperty("headimgurl")
    private String headImgUrl;
    @JsonProperty("unionid")
    private String unionId;
    private Integer errcode;
    private String errmsg;
}
