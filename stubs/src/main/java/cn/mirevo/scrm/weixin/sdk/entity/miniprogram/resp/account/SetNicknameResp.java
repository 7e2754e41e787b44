/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the SetNicknameResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.account;

import lombok.Data;

@Data
public class SetNicknameResp {
    private String auditId;
    private String wording;
}
