/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the SubmitAuditResp data object. */
package cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp;

import lombok.Data;

@Data
public class SubmitAuditResp {
    private Long auditid;
}
