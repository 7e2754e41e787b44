/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the SetNicknameReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account;

import lombok.Data;

@Data
public class SetNicknameReq {
    private String license;
    private String namingOtherStuff1;
    private String namingOtherStuff2;
    private String namingOtherStuff3;
    private String namingOtherStuff4;
    private String namingOtherStuff5;
    private String nickname;
}
