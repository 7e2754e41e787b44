/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the ModifyDomainReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account;

import java.util.List;

import lombok.Data;

@Data
public class ModifyDomainReq {
    private String action;
    private List<String> requestDomain;
    private List<String> wsRequestDomain;
    private List<String> uploadDomain;
    private List<String> downloadDomain;
    private List<String> udpDomain;
    private List<String> tcpDomain;
}
