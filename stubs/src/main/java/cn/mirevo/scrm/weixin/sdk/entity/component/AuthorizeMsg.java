/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the AuthorizeMsg data object. */
package cn.mirevo.scrm.weixin.sdk.entity.component;

import lombok.Data;

@Data
public class AuthorizeMsg {
}
