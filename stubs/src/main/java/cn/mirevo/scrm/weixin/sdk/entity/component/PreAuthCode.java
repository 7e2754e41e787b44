/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the PreAuthCode data object. */
package cn.mirevo.scrm.weixin.sdk.entity.component;

import lombok.Data;

@Data
public class PreAuthCode {
    private String preAuthCode;
}
