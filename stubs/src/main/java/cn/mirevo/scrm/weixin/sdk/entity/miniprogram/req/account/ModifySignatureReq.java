/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the ModifySignatureReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account;

import lombok.Data;

@Data
public class ModifySignatureReq {
    private String signature;
}
