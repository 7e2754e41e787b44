/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the AppletSessionResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

@Data
public class AppletSessionResp {
    @JsonAlias("errcode")
    private Integer errCode;
    @JsonAlias("errmsg")
    private String errMsg;
    @JsonAlias("openid")
    private String openId;
    private String sessionKey;
    @JsonAlias("unionid")
    private String unionId;
}
