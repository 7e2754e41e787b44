/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the SetWebViewDomainReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account;

import java.util.List;

import lombok.Data;

@Data
public class SetWebViewDomainReq {
    private String action;
    private List<String> webViewDomain;
}
