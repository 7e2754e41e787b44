/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the CheckWxVerifyNicknameReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account;

import lombok.Data;

@Data
public class CheckWxVerifyNicknameReq {
    private String nickname;
}
