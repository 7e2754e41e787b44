/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the ModifyDomainResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.account;

import java.util.List;

import lombok.Data;

@Data
public class ModifyDomainResp {
    private List<String> downloadDomain;
    private List<String> requestDomain;
    private List<String> invalidDownloadDomain;
    private List<String> invalidRequestDomain;
    private List<String> invalidTcpDomain;
    private List<String> invalidUdpDomain;
    private List<String> invalidUploadDomain;
    private List<String> invalidWsRequestDomain;
    private List<String> tcpDomain;
    private List<String> udpDomain;
    private List<String> uploadDomain;
    private List<String> wsRequestDomain;
}
