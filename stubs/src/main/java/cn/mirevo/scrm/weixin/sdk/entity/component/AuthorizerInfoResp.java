/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the AuthorizerInfoResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.component;

import lombok.Data;

@Data
public class AuthorizerInfoResp {
    private AuthorizerInfo authorizerInfo;
}
