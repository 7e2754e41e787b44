/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the CommitCodeReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req;

import lombok.Data;

@Data
public class CommitCodeReq {
    private String extJson;
    private String templateId;
    private String userDesc;
    private String userVersion;
}
