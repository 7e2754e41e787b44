/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the SubmitAuditReq data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req;

import lombok.Data;

@Data
public class SubmitAuditReq {
    private String feedbackInfo;
    private String feedbackStuff;
}
