/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the CheckWxVerifyNicknameResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.account;

import lombok.Data;

@Data
public class CheckWxVerifyNicknameResp {
    private Boolean hitCondition;
    private String wording;
}
