/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the AuthorizerInfo data object. */
package cn.mirevo.scrm.weixin.sdk.entity.component;

import lombok.Data;

@Data
public class AuthorizerInfo {
    private String headImg;
    private String nickName;
    private String principalName;
    private String qrcodeUrl;
    private String userName;
}
